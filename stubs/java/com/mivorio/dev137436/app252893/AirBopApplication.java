// Stand-in for the push-messaging SDK's Application base: a plain android.app.Application; the push service is not rebuilt.
package com.mivorio.dev137436.app252893;

import android.app.Application;

public class AirBopApplication extends Application {
}
