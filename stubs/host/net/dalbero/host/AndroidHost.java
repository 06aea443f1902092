/*
 * The Android host's part under Robolectric, for the start example and the tests: a fresh
 * process, the IR emitter and Paho's MqttService binder, the services the app starts, and
 * a main looper that runs while background threads work.
 */
package net.dalbero.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.IConsumerIrService;
import android.os.Looper;

import net.dalbero.iris.cloud.aliot.AliotClient;
import net.dalbero.iris.cloud.emq.EMQClient;
import net.dalbero.iris.service.IrisService;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

public final class AndroidHost {

    private static IrEmitter irEmitter;

    private final Application app;
    private ServiceController<IrisService> irisService;
    private int startId;

    /**
     * Starts the host for the app as a new process would find it: no singletons and no
     * threads of an earlier run, an IR emitter and a bindable MqttService.
     */
    public AndroidHost(Application app) throws ReflectiveOperationException {
        this.app = app;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && Arrays.stream(thread.getStackTrace())
                    .anyMatch(frame -> frame.getClassName().startsWith("net.dalbero.iris"))) {
                // Interrupting only asks these threads to stop and does not wait for them, whereas
                // a freshly started process would have none of them.
                thread.interrupt();
            }
        }
        clearStatic(EMQClient.class, "mEMQClient");
        clearStatic(AliotClient.class, "mAliotClient");
        clearStatic(IrisService.class, "mEmitterSocketStatus");
        if (irEmitter == null) {
            irEmitter = new IrEmitter();
            ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, irEmitter);
        }
        irEmitter.transmitted.clear();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                Robolectric.buildService(MqttService.class).create().get().onBind(new Intent()));
    }

    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, field.getType() == int.class ? 0 : null);
    }

    public IrEmitter getIrEmitter() {
        return irEmitter;
    }

    /** the app's IrisService, once something has started it */
    public IrisService getIrisService() {
        return irisService == null ? null : irisService.get();
    }

    /** creates, or hands the intent to, each IrisService that the app asked to start */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!IrisService.class.getName().equals(intent.getComponent().getClassName())) {
                // Intents for other services are dropped here; Android would start those services
                // too.
                continue;
            }
            if (irisService == null) {
                irisService = Robolectric.buildService(IrisService.class, intent).create();
            }
            irisService.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * runs the main looper, its clock keeping pace with real time, and the started services
     * until the condition holds; false on time-out
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    public void run(long millis) throws InterruptedException {
        runUntil(() -> false, millis);
    }
}
