package com.garronia.manager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import stub.server.ShopServer;

/** Tests against one stand-in server, started for the class; the app is pointed at it before each test. */
public abstract class ServerTest {

    /**
     * One server is shared by every test of a class, so state left by one test is seen by the
     * next.
     */
    protected static ShopServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ShopServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() {
        TestSupport.pointAt(server);
    }
}
