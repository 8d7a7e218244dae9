/*
 * Package-private enum with three states: granted, denied or not found.
 */
package com.velnenor.android.hostapp.sbh56.permission_grant;

enum Permissions {
    GRANTED, DENIED, NOT_FOUND
}
