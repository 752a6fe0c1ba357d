package net.za.pwnconsulting.dblayer.conn.pool;

/**
 * How often, and after how many seconds, a request is tried again after a broken connection or
 * a locked row.
 */
public class Retries
{
    /**
     * Fixed at construction with no setters, so one instance can serve as the global retries for
     * every pool without its own.
     */
    private int mBrokenConnectionRetryCount;
    private int mBrokenConnectionRetryWait;
    private int mLockedRowRetryCount;
    private int mLockedRowRetryWait;

    /**
     * @param pBrokenConnectionRetryCount retries after a broken connection
     * @param pBrokenConnectionRetryWait seconds to wait before each of them
     * @param pLockedRowRetryCount retries after a locked row
     * @param pLockedRowRetryWait seconds to wait before each of them
     */
    public Retries( int pBrokenConnectionRetryCount, int pBrokenConnectionRetryWait,
                    int pLockedRowRetryCount, int pLockedRowRetryWait )
    {
        // Stored as given; nothing here checks that counts or waits are not negative.
        mBrokenConnectionRetryCount = pBrokenConnectionRetryCount;
        mBrokenConnectionRetryWait = pBrokenConnectionRetryWait;
        mLockedRowRetryCount = pLockedRowRetryCount;
        mLockedRowRetryWait = pLockedRowRetryWait;
    }

    public int getBrokenConnectionRetryCount()
    {
        return mBrokenConnectionRetryCount;
    }

    /**
     * In seconds, not milliseconds: a wait of 2 means 2000 ms between tries.
     */
    public int getBrokenConnectionRetryWait()
    {
        return mBrokenConnectionRetryWait;
    }

    public int getLockedRowRetryCount()
    {
        return mLockedRowRetryCount;
    }

    public int getLockedRowRetryWait()
    {
        return mLockedRowRetryWait;
    }
}
