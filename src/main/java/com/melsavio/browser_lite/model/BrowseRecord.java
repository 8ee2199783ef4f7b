/*
 * Holds one browser entry (bookmark, history item or search) as a mutable bean, and can build one
 * from a database cursor row. Each of the three static readers maps one fixed column layout from
 * the cursor's current row and stamps the matching type constant. copyInfo lets an existing
 * instance take over all of another's fields.
 */
package com.melsavio.browser_lite.model;

import android.database.Cursor;

public class BrowseRecord {
  /**
   * Values for the type field. The cursor readers only ever set the first two; the search value is
   * set only through the three-argument constructor or setType.
   */
  public static final int TYPE_BOOKMARK = 0;
  public static final int TYPE_HISTORY = 1;
  public static final int TYPE_SEARCH = 2;
  private int id;
  private String title;
  private String url;
  private long createTime;
  private byte[] favicon;
  private int type;
  private int visit;
  /**
   * Filled from cursor column 5 only by getRecordInfoFromHistoryGroup, and printed as isHead by
   * toString.
   */
  private int head;
  /**
   * typeMarks and parentId are read from a cursor only by getRecordInfoFromBookmark, from columns
   * 5 and 6.
   */
  private String typeMarks;
  private int parentId;

  public BrowseRecord() {
  }

  public BrowseRecord(String title, String url) {
    this.title = title;
    this.url = url;
  }

  public BrowseRecord(String title, String url, int type) {
    this.title = title;
    this.url = url;
    this.type = type;
  }

  /**
   * Overwrites every field with the other record's values. The favicon array reference is shared,
   * not cloned, so changing its bytes later changes both records.
   */
  public void copyInfo(BrowseRecord info) {
    id = info.getId();
    title = info.getTitle();
    url = info.getUrl();
    type = info.getType();
    createTime = info.getCreateTime();
    visit = info.getVisit();
    favicon = info.getFavicon();
    head = info.getHead();
    typeMarks = info.typeMarks;
    parentId = info.parentId;
  }

  public byte[] getFavicon() {
    return favicon;
  }
  public void setFavicon(byte[] favicon) {
    this.favicon = favicon;
  }
  public int getType() {
    return type;
  }
  public void setType(int type) {
    this.type = type;
  }
  public int getId() {
    return id;
  }
  public void setId(int id) {
    this.id = id;
  }
  public String getTitle() {
    return title;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public String getUrl() {
    return url;
  }
  public void setUrl(String url) {
    this.url = url;
  }
  public long getCreateTime() {
    return createTime;
  }
  public void setCreateTime(long createTime) {
    this.createTime = createTime;
  }

  public void setVisit(int visit) {
    this.visit = visit;
  }

  public int getVisit() {
    return visit;
  }

  public int getHead() {
    return head;
  }

  public void setHead(int head) {
    this.head = head;
  }

  public String getTypeMarks() {
    return typeMarks;
  }

  public void setTypeMarks(String typeMarks) {
    this.typeMarks = typeMarks;
  }

  public int getParentId() {
    return parentId;
  }

  public void setParentId(int parentId) {
    this.parentId = parentId;
  }

  /**
   * Reads the cursor's current row, so the caller must move the cursor to a row first. A null or
   * empty cursor gives null. Columns 0 to 6 are taken by position, so the query's column order
   * must match this layout exactly.
   */
  public static BrowseRecord getRecordInfoFromBookmark(Cursor c) {
    if (c != null && c.getCount() != 0) {
      BrowseRecord info = new BrowseRecord();
      info.type = BrowseRecord.TYPE_BOOKMARK;
      info.id = c.getInt(0);
      info.title = c.getString(1);
      info.url = c.getString(2);
      info.createTime = c.getLong(3);
      info.favicon = c.getBlob(4);
      info.typeMarks = c.getString(5);
      info.parentId = c.getInt(6);
      return info;
    }
    return null;
  }

  /**
   * Uses the same contract as the bookmark reader but with the history layout. Columns 4 and 6 are
   * skipped, visit comes from column 5 and favicon from column 7.
   */
  public static BrowseRecord getRecordInfoFromHistory(Cursor c) {
    if (c != null && c.getCount() != 0) {
      BrowseRecord info = new BrowseRecord();
      info.type = BrowseRecord.TYPE_HISTORY;
      info.id = c.getInt(0);
      info.title = c.getString(1);
      info.url = c.getString(2);
      info.createTime = c.getLong(3);
      info.visit = c.getInt(5);
      info.favicon = c.getBlob(7);
      return info;
    }
    return null;
  }

  /**
   * In the grouped history layout the favicon sits at column 4 and the head value at column 5.
   * Visit stays at its default 0.
   */
  public static BrowseRecord getRecordInfoFromHistoryGroup(Cursor c) {
    if (c != null && c.getCount() != 0) {
      BrowseRecord info = new BrowseRecord();
      info.type = BrowseRecord.TYPE_HISTORY;
      info.id = c.getInt(0);
      info.title = c.getString(1);
      info.url = c.getString(2);
      info.createTime = c.getLong(3);
      info.favicon = c.getBlob(4);
      info.head = c.getInt(5);
      return info;
    }
    return null;
  }

  @Override
  public String toString() {
    return "[ id = " + id + ", , title = " + title + ", url = " + url + ", createTime = " + createTime + ", type = " + type +", isHead = " + head + "]";
  }
}
