/*
 * STAND-IN for the camera device (not a defect): the host application under Robolectric, named in
 * robolectric.properties. It plugs the stand-in camera device in before anything asks for a camera
 * and unplugs it after each test, so no test or start sets it up by hand.
 */
package standin.camera;

public class StandInApplication extends android.app.Application
        implements org.robolectric.TestLifecycleApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        StandInCamera.plugIn(this);
    }

    @Override public void beforeTest(java.lang.reflect.Method method) {}
    @Override public void prepareTest(Object test) {}

    @Override
    public void afterTest(java.lang.reflect.Method method) {
        StandInCamera.unplug(this);
    }
}
