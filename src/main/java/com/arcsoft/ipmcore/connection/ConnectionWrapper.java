package com.arcsoft.ipmcore.connection;

/** Runs a Connection request either in the calling thread or in a new thread. */
public class ConnectionWrapper {
    private static final String TAG = "ConnectionWrapper ";
    private boolean mLunchInThread = false;
    private Parameter mParam = null;
    private ConnectionThread thread = null;

    public ConnectionWrapper(Parameter param, boolean lanchInThread) {
        mParam = param;
        mLunchInThread = lanchInThread;
    }

    // the result callback is delivered in the thread that runs the request
    public boolean start() {
        boolean res = false;
        if (mParam != null) {
            if (mLunchInThread) {
                thread = new ConnectionThread();
                thread.start();
            } else {
                Connection.doSoap(mParam);                
            }
            
            res = true;
        }

        return res;
    }

    public void stop() {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            thread = null;
        }

        mParam = null;
    }

    class ConnectionThread extends Thread {
        @Override
        public void run() {
            Connection.doSoap(mParam);
        }
    }
};
