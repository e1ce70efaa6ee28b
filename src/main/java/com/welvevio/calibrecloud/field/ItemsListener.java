package com.welvevio.calibrecloud.field;

import java.util.ArrayList;

/**
 * Implementations of this interface are alerted
 * that the items have been loaded.
 */
public interface ItemsListener {
	public void onItems(final ArrayList<Book> books);
}
