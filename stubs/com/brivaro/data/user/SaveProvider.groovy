/*
 * Stand-in for the point-of-sale host's save provider, which is not here: it runs the given
 * update, insert or delete statement on a row and returns the count of rows written.
 */
package com.brivaro.data.user

class SaveProvider {

    Closure update
    Closure insert
    Closure delete

    SaveProvider(Closure update, Closure insert, Closure delete) {
        this.update = update
        this.insert = insert
        this.delete = delete
    }

    int insertData(Object row) {
        insert.call(row)
    }

    int updateData(Object row) {
        update.call(row)
    }
}
