/*
 * Stand-in for the GreenDroid UI library's application class (no registry serves the library).
 * Only what WebRead calls: onCreate and onTerminate through super.
 */
package greendroid.app;

import android.app.Application;

public class GDApplication extends Application {
}
