/*
 * Requests single Android runtime permissions and resolves each promise with true or false once
 * the activity forwards the system result. Two maps track in-flight requests: by request code to
 * match results, and by permission to join duplicate asks. The activity must implement Services;
 * the screen is locked through it when a request starts and unlocked when that request's result
 * arrives. The activity must call onRequestPermissionsResult from its own callback, or the
 * promises never settle.
 */
package com.lorbelix.lorbelix_android.services;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorbelix.lorbelix_android.Promise;

import java.util.HashMap;
import java.util.Map;

public class PermissionServiceImpl implements PermissionService {

    private static class Request {

        public final Promise.Deferred deferred = Promise.defer();
        public final String permission;

        public Request(String permission) {
            this.permission = permission;
        }
    }

    private final Map<Integer, Request> runningRequests = new HashMap<>();
    private final Map<String, Request> runningRequestsByPermission = new HashMap<>();
    private final Activity activity;

    /**
     * Goes up by one per system request, so each pending request has its own code.
     */
    private int requestCode = 0;

    public PermissionServiceImpl(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Promise requestPermission(String permission) {
        if (checkPermission(permission)) {
            return Promise.resolve(true);
        }
        // A second ask for a permission already pending shares the first promise, so only one
        // system dialog appears.
        if (runningRequestsByPermission.containsKey(permission)) {
            return runningRequestsByPermission.get(permission).deferred.promise;
        }
        ((Services) activity).getSystemService().lockScreen(true);
        Request request = new Request(permission);
        int current = requestCode++;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, current);
        runningRequests.put(current, request);
        runningRequestsByPermission.put(permission, request);
        return request.deferred.promise;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request = runningRequests.get(requestCode);
        // Any other array length, such as the empty results of an interrupted dialog, is settled
        // by checking the current grant state instead.
        if (grantResults.length == 1) {
            request.deferred.resolve(grantResults[0] == PackageManager.PERMISSION_GRANTED);
        } else {
            request.deferred.resolve(checkPermission(request.permission));
        }
        // Both maps are cleared, so a later ask for the same permission starts a new request.
        runningRequests.remove(requestCode);
        runningRequestsByPermission.remove(request.permission);
        ((Services) activity).getSystemService().lockScreen(false);
    }

    private boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
