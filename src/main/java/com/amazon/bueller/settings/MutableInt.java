/*
 * Holds an int counter that callers can increment in place and read back.
 */
package com.amazon.bueller.settings;

public class MutableInt
{
    int mValue;
    public MutableInt(int value)
    {
        mValue = value;
    }

    public void inc()
    {
        ++mValue;
    }

    public int get()
    {
        return mValue;
    }
}
