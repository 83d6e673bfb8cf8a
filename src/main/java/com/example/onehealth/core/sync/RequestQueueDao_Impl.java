/*
 * Stores outgoing requests in the SQLite table request_queue and moves them through the statuses
 * DRAFT, PENDING_SYNC, SYNCING and FAILED, plus whatever status finish writes. Every method runs
 * its SQL through DBUtil.performBlocking on the shared RoomDatabase. Reads ask for a read-only
 * connection without a transaction, and writes ask for a writable connection inside a transaction.
 * Sending follows a set order: ready lists due rows, claim takes a time-limited lease on one, and
 * finish records the outcome. finish only changes SYNCING rows, and among these methods only claim
 * sets SYNCING (apart from an insert that writes it directly). Every read maps result columns to
 * QueuedRequest fields by name.
 */
package com.example.onehealth.core.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RequestQueueDao_Impl implements RequestQueueDao {
  // The database that every method gets its connection from. Each call to performBlocking decides
  // whether that connection is read-only and whether a transaction wraps the work.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert call. It holds the INSERT text and
  // the rule for binding each entity field to its placeholder.
  private final EntityInsertAdapter<QueuedRequest> __insertAdapterOfQueuedRequest;

  // Only stores the database and builds the insert adapter. No SQL runs until one of the methods
  // is called.
  public RequestQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfQueuedRequest = new EntityInsertAdapter<QueuedRequest>() {
      @Override
      @NonNull
      protected String createQuery() {
        // With INSERT OR IGNORE, a row that breaks a uniqueness or primary-key constraint on
        // request_queue is skipped without an error, and the existing row is left as it was. The
        // 13 placeholders follow the column list in order, so bind below must use the same
        // numbering.
        return "INSERT OR IGNORE INTO `request_queue` (`clientRequestId`,`owner`,`serverUrl`,`endpoint`,`kind`,`payload`,`status`,`receipt`,`error`,`attempts`,`createdAt`,`updatedAt`,`leaseUntil`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Placeholders are 1-based: clientRequestId is 1 and leaseUntil is 13. The nine text fields
      // bind SQL NULL when the Java field is null, because bindText is only called with a value.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final QueuedRequest entity) {
        if (entity.clientRequestId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.clientRequestId);
        }
        if (entity.owner == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.owner);
        }
        if (entity.serverUrl == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.serverUrl);
        }
        if (entity.endpoint == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.endpoint);
        }
        if (entity.kind == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.kind);
        }
        if (entity.payload == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.payload);
        }
        if (entity.status == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.status);
        }
        if (entity.receipt == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.receipt);
        }
        if (entity.error == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.error);
        }
        // The numeric fields have no null branch and always bind a number through bindLong. A
        // leaseUntil of 0 here is the same value that finish and replacePayload write when they
        // clear a lease.
        statement.bindLong(10, entity.attempts);
        statement.bindLong(11, entity.createdAt);
        statement.bindLong(12, entity.updatedAt);
        statement.bindLong(13, entity.leaseUntil);
      }
    };
  }

  @Override
  public long insert(final QueuedRequest row) {
    // Runs on a writable connection inside a transaction. It returns the new row's SQLite rowid.
    // When OR IGNORE skips the row because it clashes with an existing one, Room's adapter reports
    // -1, so a caller can tell a duplicate from a fresh insert.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfQueuedRequest.insertAndReturnId(_connection, row);
    });
  }

  // Looks up one row by clientRequestId and returns it, or null when no row matches. A null id
  // binds SQL NULL, and clientRequestId=NULL is never true in SQL, so that case also returns null.
  @Override
  @Nullable
  public QueuedRequest get(@NonNull final String id) {
    final String _sql = "SELECT * FROM request_queue WHERE clientRequestId=?";
    // The two flags ask for a read-only connection with no transaction, which is enough for a
    // single SELECT.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The statement is closed in the finally block, so it is released even when binding, a
      // column lookup or step throws.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        // Column positions are looked up by name on the SELECT * result, so the physical column
        // order of the table does not matter. A missing column throws here, before any row is
        // read, so no half-filled object is returned.
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfReceipt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receipt");
        final int _columnIndexOfError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfLeaseUntil = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseUntil");
        final QueuedRequest _result;
        // step is called only once, so only the first matching row is mapped. A false result means
        // no row matched and leads to the null return.
        if (_stmt.step()) {
          _result = new QueuedRequest();
          // Each text column is checked for SQL NULL first, so the Java field gets null in that
          // case rather than a value converted by getText.
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _result.clientRequestId = null;
          } else {
            _result.clientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _result.owner = null;
          } else {
            _result.owner = _stmt.getText(_columnIndexOfOwner);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _result.serverUrl = null;
          } else {
            _result.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _result.endpoint = null;
          } else {
            _result.endpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          if (_stmt.isNull(_columnIndexOfKind)) {
            _result.kind = null;
          } else {
            _result.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _result.payload = null;
          } else {
            _result.payload = _stmt.getText(_columnIndexOfPayload);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _result.status = null;
          } else {
            _result.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _result.receipt = null;
          } else {
            _result.receipt = _stmt.getText(_columnIndexOfReceipt);
          }
          if (_stmt.isNull(_columnIndexOfError)) {
            _result.error = null;
          } else {
            _result.error = _stmt.getText(_columnIndexOfError);
          }
          // attempts is read as a long and narrowed to int. A stored value above Integer.MAX_VALUE
          // would wrap, for example 2147483648 becomes -2147483648. Under SQLite's conversion
          // rules, getLong yields 0 for a NULL numeric column.
          _result.attempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _result.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result.leaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists every row whose owner ends in '|unconnected', whose endpoint is one of three fixed
  // paths, and whose status is DRAFT, PENDING_SYNC or FAILED. Rows come oldest createdAt first,
  // with no limit on how many.
  @Override
  @NonNull
  public List<QueuedRequest> unconnectedDonorWork() {
    // In LIKE, % matches any run of characters and | is an ordinary character. So owner
    // 'abc|unconnected' matches and 'abc|unconnected2' does not. SQLite's LIKE ignores ASCII case
    // by default, so 'abc|UNCONNECTED' also matches. SYNCING rows are left out, so a row under a
    // lease is not returned here.
    final String _sql = "SELECT * FROM request_queue WHERE owner LIKE '%|unconnected' AND endpoint IN ('/api/device/records','/api/blood/profile','/api/blood/walk-ins') AND status IN ('DRAFT','PENDING_SYNC','FAILED') ORDER BY createdAt";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Nothing is bound on this statement, because every filter value is a literal in the SQL
      // text.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfReceipt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receipt");
        final int _columnIndexOfError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfLeaseUntil = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseUntil");
        // An empty list, never null, is returned when no row matches.
        final List<QueuedRequest> _result = new ArrayList<QueuedRequest>();
        // Each step moves to the next row in createdAt order. A fresh QueuedRequest is built for
        // each row, so list entries share no object.
        while (_stmt.step()) {
          final QueuedRequest _item;
          _item = new QueuedRequest();
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _item.clientRequestId = null;
          } else {
            _item.clientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _item.owner = null;
          } else {
            _item.owner = _stmt.getText(_columnIndexOfOwner);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _item.serverUrl = null;
          } else {
            _item.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _item.endpoint = null;
          } else {
            _item.endpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          if (_stmt.isNull(_columnIndexOfKind)) {
            _item.kind = null;
          } else {
            _item.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _item.payload = null;
          } else {
            _item.payload = _stmt.getText(_columnIndexOfPayload);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _item.status = null;
          } else {
            _item.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _item.receipt = null;
          } else {
            _item.receipt = _stmt.getText(_columnIndexOfReceipt);
          }
          if (_stmt.isNull(_columnIndexOfError)) {
            _item.error = null;
          } else {
            _item.error = _stmt.getText(_columnIndexOfError);
          }
          // Numeric columns are mapped exactly as in get, including the narrowing of attempts to
          // int.
          _item.attempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item.leaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every row for one owner, newest first by createdAt, whereas the other queries here put
  // the oldest first. The match is exact, so owner 'x' does not return rows stored under
  // 'x|unconnected'. A null owner binds NULL and gives an empty list.
  @Override
  @NonNull
  public List<QueuedRequest> list(@NonNull final String owner) {
    final String _sql = "SELECT * FROM request_queue WHERE owner=? ORDER BY createdAt DESC";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfReceipt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receipt");
        final int _columnIndexOfError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfLeaseUntil = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseUntil");
        final List<QueuedRequest> _result = new ArrayList<QueuedRequest>();
        // Row mapping is the same as in get. SQLite does not guarantee any order among rows with
        // equal createdAt.
        while (_stmt.step()) {
          final QueuedRequest _item;
          _item = new QueuedRequest();
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _item.clientRequestId = null;
          } else {
            _item.clientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _item.owner = null;
          } else {
            _item.owner = _stmt.getText(_columnIndexOfOwner);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _item.serverUrl = null;
          } else {
            _item.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _item.endpoint = null;
          } else {
            _item.endpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          if (_stmt.isNull(_columnIndexOfKind)) {
            _item.kind = null;
          } else {
            _item.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _item.payload = null;
          } else {
            _item.payload = _stmt.getText(_columnIndexOfPayload);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _item.status = null;
          } else {
            _item.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _item.receipt = null;
          } else {
            _item.receipt = _stmt.getText(_columnIndexOfReceipt);
          }
          if (_stmt.isNull(_columnIndexOfError)) {
            _item.error = null;
          } else {
            _item.error = _stmt.getText(_columnIndexOfError);
          }
          _item.attempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item.leaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the oldest row for this owner and endpoint that is either waiting to be sent
  // (PENDING_SYNC) or being sent (SYNCING), or null if there is none. DRAFT and FAILED rows do not
  // count, so a failed row on its own leaves the result null.
  @Override
  @Nullable
  public QueuedRequest outstanding(@NonNull final String owner, @NonNull final String endpoint) {
    // LIMIT 1 after ORDER BY createdAt picks the earliest row. If two rows share the same
    // createdAt, SQLite does not define which one comes back.
    final String _sql = "SELECT * FROM request_queue WHERE owner=? AND endpoint=? AND status IN ('PENDING_SYNC','SYNCING') ORDER BY createdAt LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        // Placeholder numbers follow the order of the ? marks in the SQL text: owner is 1 and
        // endpoint is 2.
        _argIndex = 2;
        if (endpoint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, endpoint);
        }
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfReceipt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receipt");
        final int _columnIndexOfError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfLeaseUntil = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseUntil");
        final QueuedRequest _result;
        if (_stmt.step()) {
          _result = new QueuedRequest();
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _result.clientRequestId = null;
          } else {
            _result.clientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _result.owner = null;
          } else {
            _result.owner = _stmt.getText(_columnIndexOfOwner);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _result.serverUrl = null;
          } else {
            _result.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _result.endpoint = null;
          } else {
            _result.endpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          if (_stmt.isNull(_columnIndexOfKind)) {
            _result.kind = null;
          } else {
            _result.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _result.payload = null;
          } else {
            _result.payload = _stmt.getText(_columnIndexOfPayload);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _result.status = null;
          } else {
            _result.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _result.receipt = null;
          } else {
            _result.receipt = _stmt.getText(_columnIndexOfReceipt);
          }
          if (_stmt.isNull(_columnIndexOfError)) {
            _result.error = null;
          } else {
            _result.error = _stmt.getText(_columnIndexOfError);
          }
          _result.attempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _result.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result.leaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns the oldest row for this owner and endpoint that may still be changed, meaning DRAFT,
  // PENDING_SYNC or FAILED, or null. replacePayload and bind accept the same status set, so a row
  // found here passes their status check unless its status changes in between.
  @Override
  @Nullable
  public QueuedRequest editable(@NonNull final String owner, @NonNull final String endpoint) {
    final String _sql = "SELECT * FROM request_queue WHERE owner=? AND endpoint=? AND status IN ('DRAFT','PENDING_SYNC','FAILED') ORDER BY createdAt LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        if (endpoint == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, endpoint);
        }
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfReceipt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receipt");
        final int _columnIndexOfError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfLeaseUntil = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseUntil");
        final QueuedRequest _result;
        // Only the first row after ordering is mapped. Later rows for the same owner and endpoint
        // are not read.
        if (_stmt.step()) {
          _result = new QueuedRequest();
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _result.clientRequestId = null;
          } else {
            _result.clientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _result.owner = null;
          } else {
            _result.owner = _stmt.getText(_columnIndexOfOwner);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _result.serverUrl = null;
          } else {
            _result.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _result.endpoint = null;
          } else {
            _result.endpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          if (_stmt.isNull(_columnIndexOfKind)) {
            _result.kind = null;
          } else {
            _result.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _result.payload = null;
          } else {
            _result.payload = _stmt.getText(_columnIndexOfPayload);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _result.status = null;
          } else {
            _result.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _result.receipt = null;
          } else {
            _result.receipt = _stmt.getText(_columnIndexOfReceipt);
          }
          if (_stmt.isNull(_columnIndexOfError)) {
            _result.error = null;
          } else {
            _result.error = _stmt.getText(_columnIndexOfError);
          }
          _result.attempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _result.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _result.leaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Lists up to 30 rows for one owner that can be sent now: every PENDING_SYNC row, plus SYNCING
  // rows whose lease has run out, oldest first. The filter matches claim's WHERE clause, but this
  // read takes no lock. A row listed here may already be claimed by the time claim runs, and
  // claim's return value decides that.
  @Override
  @NonNull
  public List<QueuedRequest> ready(@NonNull final String owner, final long now) {
    // Example with now=1000: a SYNCING row with leaseUntil=999 is listed, but one with
    // leaseUntil=1000 is not, because the test is strictly less-than. Rows beyond the 30th stay
    // for a later call.
    final String _sql = "SELECT * FROM request_queue WHERE owner=? AND (status='PENDING_SYNC' OR (status='SYNCING' AND leaseUntil<?)) ORDER BY createdAt LIMIT 30";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        // now is compared with stored leaseUntil values, so it must use the same clock and unit as
        // the lease passed to claim.
        _stmt.bindLong(_argIndex, now);
        final int _columnIndexOfClientRequestId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientRequestId");
        final int _columnIndexOfOwner = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfEndpoint = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endpoint");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfPayload = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "payload");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfReceipt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "receipt");
        final int _columnIndexOfError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "error");
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
        final int _columnIndexOfLeaseUntil = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "leaseUntil");
        final List<QueuedRequest> _result = new ArrayList<QueuedRequest>();
        // LIMIT 30 caps the loop, so the returned list holds at most 30 entries and is empty when
        // nothing is due.
        while (_stmt.step()) {
          final QueuedRequest _item;
          _item = new QueuedRequest();
          if (_stmt.isNull(_columnIndexOfClientRequestId)) {
            _item.clientRequestId = null;
          } else {
            _item.clientRequestId = _stmt.getText(_columnIndexOfClientRequestId);
          }
          if (_stmt.isNull(_columnIndexOfOwner)) {
            _item.owner = null;
          } else {
            _item.owner = _stmt.getText(_columnIndexOfOwner);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _item.serverUrl = null;
          } else {
            _item.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfEndpoint)) {
            _item.endpoint = null;
          } else {
            _item.endpoint = _stmt.getText(_columnIndexOfEndpoint);
          }
          if (_stmt.isNull(_columnIndexOfKind)) {
            _item.kind = null;
          } else {
            _item.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfPayload)) {
            _item.payload = null;
          } else {
            _item.payload = _stmt.getText(_columnIndexOfPayload);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _item.status = null;
          } else {
            _item.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfReceipt)) {
            _item.receipt = null;
          } else {
            _item.receipt = _stmt.getText(_columnIndexOfReceipt);
          }
          if (_stmt.isNull(_columnIndexOfError)) {
            _item.error = null;
          } else {
            _item.error = _stmt.getText(_columnIndexOfError);
          }
          _item.attempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
          _item.leaseUntil = _stmt.getLong(_columnIndexOfLeaseUntil);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Moves one row to a new owner and serverUrl. It only acts while the row is still stored under
  // oldOwner and is DRAFT, PENDING_SYNC or FAILED. It returns the number of rows changed, which is
  // 0 when the id, the owner or the status does not match. Checking oldOwner means a row
  // reassigned by another call in the meantime is left alone. updatedAt is not touched.
  @Override
  public int bind(@NonNull final String id, @NonNull final String oldOwner,
      @NonNull final String owner, @NonNull final String serverUrl) {
    // The SET placeholders come first in the SQL, so the binding order is not the method's
    // parameter order. The new owner and serverUrl bind at 1 and 2, and id and oldOwner bind at 3
    // and 4.
    final String _sql = "UPDATE request_queue SET owner=?,serverUrl=? WHERE clientRequestId=? AND owner=? AND status IN ('DRAFT','PENDING_SYNC','FAILED')";
    // Runs on a writable connection in a transaction, so the UPDATE either commits whole or not at
    // all.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, owner);
        }
        _argIndex = 2;
        if (serverUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverUrl);
        }
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 4;
        if (oldOwner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, oldOwner);
        }
        _stmt.step();
        // getTotalChangedRows reads SQLite's change count for the statement just stepped on this
        // connection. That count is the method's return value.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Swaps in a new payload and queues the row for sending. Status becomes PENDING_SYNC, error
  // becomes the empty string rather than NULL, leaseUntil becomes 0 and updatedAt becomes now, so
  // a DRAFT or FAILED row is promoted to PENDING_SYNC. SYNCING rows are excluded and return 0, so
  // the payload of a request being sent is not changed. attempts is kept.
  @Override
  public int replacePayload(@NonNull final String id, @NonNull final String payload,
      final long now) {
    final String _sql = "UPDATE request_queue SET payload=?,status='PENDING_SYNC',error='',leaseUntil=0,updatedAt=? WHERE clientRequestId=? AND status IN ('DRAFT','PENDING_SYNC','FAILED')";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (payload == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, payload);
        }
        _argIndex = 2;
        // Binding order is payload, now, id, matching the three ? marks in the SQL from left to
        // right.
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Works like replacePayload, but keeps the row a DRAFT and only matches rows that are DRAFT now.
  // A row that has become PENDING_SYNC, SYNCING or FAILED is left unchanged and 0 is returned, so
  // saving a draft never takes a row back out of the send queue.
  @Override
  public int replaceDraftPayload(@NonNull final String id, @NonNull final String payload,
      final long now) {
    // Writing status='DRAFT' onto a row that is already DRAFT leaves its status as it was. SQLite
    // still counts that row as changed, so a matching row is reflected in the return value.
    final String _sql = "UPDATE request_queue SET payload=?,status='DRAFT',error='',leaseUntil=0,updatedAt=? WHERE clientRequestId=? AND status='DRAFT'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (payload == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, payload);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes the row only while it is DRAFT and returns how many rows were deleted. A result of 0
  // means the id is unknown or the row is no longer DRAFT.
  @Override
  public int deleteDraft(@NonNull final String id) {
    final String _sql = "DELETE FROM request_queue WHERE clientRequestId=? AND status='DRAFT'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Same as deleteDraft, but only for FAILED rows. A PENDING_SYNC or SYNCING row is never removed
  // by this call.
  @Override
  public int deleteFailed(@NonNull final String id) {
    final String _sql = "DELETE FROM request_queue WHERE clientRequestId=? AND status='FAILED'";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Takes a row for sending: it sets SYNCING, stores lease as the new leaseUntil, adds one to
  // attempts and sets updatedAt. This happens only when the row is PENDING_SYNC, or is SYNCING
  // with leaseUntil < now. The check and the write are a single UPDATE in a transaction. So when
  // two callers race, the second sees 0 unless the first caller's lease is already before the
  // second caller's now.
  @Override
  public int claim(@NonNull final String id, final long now, final long lease) {
    // lease is an absolute deadline, not a length. Example: now=1000 and lease=1600 gives
    // leaseUntil=1600. A claim with now=1599 then returns 0, while one with now=1601 takes the row
    // over and raises attempts again.
    final String _sql = "UPDATE request_queue SET status='SYNCING',leaseUntil=?,attempts=attempts+1,updatedAt=? WHERE clientRequestId=? AND (status='PENDING_SYNC' OR (status='SYNCING' AND leaseUntil<?))";
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        // now is bound twice, at 2 for updatedAt and at 4 for the expiry test, so both uses see
        // the same value.
        _stmt.bindLong(_argIndex, lease);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 3;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, now);
        _stmt.step();
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Ends a send. It writes the given status, receipt and error, clears leaseUntil to 0 and sets
  // updatedAt, but only while the row is still SYNCING. It does not check which caller holds the
  // lease: after a lease expired and was claimed again, whichever holder calls finish first while
  // the row is SYNCING sets the outcome. Nothing is returned, so a call that matches no row is
  // silent.
  @Override
  public void finish(@NonNull final String id, final String status, final String receipt,
      final String error, final long now) {
    // status comes from the caller and is written as given. The other queries only recognise
    // DRAFT, PENDING_SYNC, SYNCING and FAILED, so a row finished with any other value or with NULL
    // is skipped by ready, outstanding, editable, both deletes and every status-guarded update.
    // get and list still return it.
    final String _sql = "UPDATE request_queue SET status=?,receipt=?,error=?,leaseUntil=0,updatedAt=? WHERE clientRequestId=? AND status='SYNCING'";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        // receipt and error bind SQL NULL when null is passed. By contrast, replacePayload and
        // retry reset error to the empty string.
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        if (receipt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, receipt);
        }
        _argIndex = 3;
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, error);
        }
        _argIndex = 4;
        _stmt.bindLong(_argIndex, now);
        _argIndex = 5;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      // The block returns null only because performBlocking needs a result from the block, while
      // finish itself returns nothing.
      return null;
    });
  }

  // Queues the row again: DRAFT, FAILED or PENDING_SYNC becomes PENDING_SYNC, error is reset to
  // the empty string and updatedAt to now. Unlike replacePayload, it leaves payload, attempts and
  // leaseUntil as they are. SYNCING rows are not matched, so a row under lease is not re-queued.
  // There is no return value, so an unknown id passes silently.
  @Override
  public void retry(@NonNull final String id, final long now) {
    // Once a row is PENDING_SYNC, it passes the status test of ready and claim straight away,
    // whatever leaseUntil holds, because their lease test only applies to SYNCING rows.
    final String _sql = "UPDATE request_queue SET status='PENDING_SYNC',error='',updatedAt=? WHERE clientRequestId=? AND status IN ('DRAFT','FAILED','PENDING_SYNC')";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      int _argIndex = 1;
      try {
        _stmt.bindLong(_argIndex, now);
        _argIndex = 2;
        if (id == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, id);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Returns an empty list because every column maps directly to a String or a number, so reading
  // or writing a QueuedRequest needs no type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
