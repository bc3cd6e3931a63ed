package lib.util;

/** Error messages of a response (see lib.serv.logic.Response#setErrors) */

public class Errors {
}
