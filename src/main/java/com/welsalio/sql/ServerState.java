/*
 * Holds one static int counter that any code in this package can share.
 */
package com.welsalio.sql;

class ServerState {
    static int counter;
}
