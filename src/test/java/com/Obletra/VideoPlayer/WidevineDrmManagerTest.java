package com.Obletra.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.device.ShadowDrmManagerClient;
import stubs.server.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WidevineDrmManagerTest {

    private static DrmFailure acquire(String licenceUrl) throws InterruptedException {
        // Capacity 1: a second error before the poll would make add throw IllegalStateException
        // inside the listener.
        final BlockingQueue<DrmFailure> failures = new ArrayBlockingQueue<DrmFailure>(1);
        WidevineDrmManager manager = new WidevineDrmManager("device", "obletra", "portal", licenceUrl);
        manager.setListener(new DrmManager.DrmListener() {
            @Override
            public void onDrmStatus(int status, String msg) {
            }

            @Override
            public void onDrmError(DrmFailure error) {
                failures.add(error);
            }
        });
        manager.initialize(RuntimeEnvironment.getApplication(), "widevine://localhost/content/feature.wvm");
        return failures.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void theCodeAfterTheEqualsSignBecomesTheFailureCodeOr599WithoutOne() throws Exception {
        ServiceStandIn service = ServiceStandIn.start();
        try {
            DrmFailure refused = acquire(service.baseUrl() + "/licence/wvproxy");
            // The refusal's code must become errorCode, and toString must give code and type in
            // this form.
            assertEquals(1003, refused.errorCode);
            assertEquals("Error code: 1003, Type: 2006", refused.toString());
        } finally {
            service.stop();
        }

        // The service is stopped by now, so nothing answers the licence URL. The failure then
        // carries no code and must count as unknown.
        assertTrue(acquire(service.baseUrl() + "/licence/wvproxy").isUnknown());
    }

    @Test
    public void aRequestTheEngineCannotFormIsReportedAsNotSent() {
        // With no engine, no rights request can be formed, so initialize must return false. The
        // finally block restores the engine for later tests.
        ShadowDrmManagerClient.setWidevineInstalled(false);
        try {
            WidevineDrmManager manager = new WidevineDrmManager("device", "obletra", "portal", "http://localhost:1/licence");
            assertFalse(manager.initialize(RuntimeEnvironment.getApplication(), "widevine://localhost/content/feature.wvm"));
        } finally {
            ShadowDrmManagerClient.reset();
        }
    }
}
