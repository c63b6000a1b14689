package com.alratec.ge13;

import com.taltevel.frame.util.FileUtil;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;

import vendorserver.VendorServer;

/** Each test starts on empty storage and ends with its vendor server replacement stopped. */
abstract class AppTest {
    VendorServer server;

    @Before
    public void cleanStorage() throws IOException {
        FileUtil.delFilePath(FileUtil.APP_PATH);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void serve(String record) throws IOException {
        server = AppRun.startServer(AppRun.data(record));
    }

    /** Serves a record that says the bundled app is current. */
    void serveCurrent() throws IOException {
        serve(AppRun.record(0, 1, 1, "packs/100-Android-2-all.zip"));
    }
}
