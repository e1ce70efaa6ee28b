/*
 * Enumerates three authentication stages: Account, API and Complete.
 */
package com.welvevio.calibrecloud.cloud;

enum AuthState {
    Account,
    API,
    Complete
}
