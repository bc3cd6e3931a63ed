/*
 * A unit of work: init stores its arguments for the subclass, then execute runs it.
 */
package lib.serv;

public abstract class Task
{
    protected Object[] values;

    public void init(Object[] values)
    {
        this.values = values;
    }

    public abstract void execute();
}
