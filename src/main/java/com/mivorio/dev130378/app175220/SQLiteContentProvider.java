package com.mivorio.dev130378.app175220;

import android.content.ContentProvider;

/**
 * A {@link ContentProvider} based on a SQLite database backend.
 */
public abstract class SQLiteContentProvider extends ContentProvider {  
  
  /**
   * A thread local member to track whether a transaction has been initiated on the current thread.
   */
  private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
