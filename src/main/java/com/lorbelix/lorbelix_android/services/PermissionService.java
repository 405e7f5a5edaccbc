/*
 * Contract for asking the user for one runtime permission asynchronously.
 */
package com.lorbelix.lorbelix_android.services;

import com.lorbelix.lorbelix_android.Promise;

public interface PermissionService {
    Promise requestPermission(String permission);
}
