/*
 * Callback to delete the item with this id at this list position.
 */
package com.ixdevia.app.listener;

public interface DeleteItemListener {
    void deleteItem(String id, int position);
}
