package com.lorrirex.stockrefill;

import org.junit.After;
import org.junit.Before;

/**
 * A test that runs the app against the host's stand-ins, started before each test and stopped
 * after it.
 */
public abstract class HostTest {
    protected Host host;

    @Before
    public void startHost() throws Exception {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.stop();
    }
}
