/*
 * One-method callback that receives a result as an org.json JSONArray.
 */
package callbacks;

import org.json.JSONArray;

public interface ArrayCallback {
    void onResult(JSONArray result);
}
