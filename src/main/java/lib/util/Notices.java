package lib.util;

/** Notice messages of a response (see lib.serv.logic.Response#setNotices) */

public class Notices {
}
