/*
 * Holds the shared event-name strings for created, updated and deleted records.
 */
package com.brivaro.plugins.event

class Event {

    static final Object CREATED = "created"
    static final Object UPDATED = "updated"
    static final Object DELETED = "deleted"

}
