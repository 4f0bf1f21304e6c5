/* Stand-in for the support library's permission check, under the shrunk name this app calls. */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
