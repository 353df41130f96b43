/*
 * Stand-in for the Flutter embedding's activity, which hosts the Flutter engine and the app's Dart
 * code. Neither is in this project; here it is a plain Activity.
 */
package activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
