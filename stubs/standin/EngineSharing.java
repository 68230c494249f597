// Stand-in for the native scene-graph engine (a renderer, not rebuilt here): a Robolectric shadow
// of SharingManager's native savingComplete. It logs and keeps the tokens it is handed.
package standin;

import android.util.Log;

import com.talnelix.SharingManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = SharingManager.class, isInAndroidSdk = false)
public class EngineSharing {
    public static final List<Integer> tokens = new ArrayList<>();

    @Implementation
    protected void savingComplete(int token) {
        Log.i("Engine", "savingComplete " + token);
        tokens.add(token);
    }
}
