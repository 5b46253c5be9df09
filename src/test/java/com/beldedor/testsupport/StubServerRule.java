/*
 * A JUnit rule around each test: before starts a StubServer and routes this JVM's traffic to it,
 * after stops it, and server() hands the running instance to the test in between.
 */
package com.beldedor.testsupport;

import org.junit.rules.ExternalResource;

import stubs.server.StubServer;

/**
 * Starts the stub server (stubs/), standing in for the hosts the SDK talks to, on a free local
 * port, points this JVM's proxy settings and HTTPS trust at it, and stops it afterwards.
 */
public class StubServerRule extends ExternalResource {

    private StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start();
        server.pointJvmAtMe();
    }

    @Override
    protected void after() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * The running server: what it kept, and the config and files it serves.
     */
    public StubServer server() {
        return server;
    }
}
