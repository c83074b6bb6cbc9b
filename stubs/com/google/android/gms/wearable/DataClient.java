// Stand-in for play-services-wearable (which only talks to Google Play services on a device):
// stores a data item's map under its path and deletes the item at a uri's path.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DataClient {
  DataClient() {}

  public Task<Void> putDataItem(PutDataRequest request) {
    Wearable.putItem(request.getPath(), request.getDataMap());
    return Tasks.forResult(null);
  }

  /** Deletes the item at exactly the uri's path (the uri's host, a node id, is not used). */
  public Task<Integer> deleteDataItems(Uri uri) {
    String path = uri.getPath();
    return Tasks.forResult(path == null ? 0 : Wearable.deleteItem(path));
  }
}
