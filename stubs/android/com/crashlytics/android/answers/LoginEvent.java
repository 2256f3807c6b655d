// Stand-in for Crashlytics Answers' login event (analytics host service, not served here).
package com.crashlytics.android.answers;

public class LoginEvent {
}
