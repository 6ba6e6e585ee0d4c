/*
 * Defines the immutable Wire protocol buffer messages for a batch of client beacons. A top-level
 * batch holds device and network descriptor strings, a location pair, an optional SessionInfo and
 * a repeated list of ClientBeaconBatchRecord. Each record may carry a NetworkTimers group of six
 * TimerData values and its own repeated TimerData list. Every message is created only through its
 * nested Builder: callers set builder fields, then build() hands the builder to a private
 * constructor that fills final fields once. equals compares each declared field, hashCode caches
 * its result in the inherited hashCode field, and a Builder constructed from an existing message
 * is the way to derive a modified copy.
 */
package com.dalnonex.mpulse.android.collection;

import com.squareup.wire.ByteString;
import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Collections;
import java.util.List;

/**
 * Top-level message. The ProtoField tag numbers, not the Java field names, identify each field in
 * the encoded bytes, so renaming a field is harmless but changing or reusing a tag breaks data
 * already written with it.
 */
public final class ClientBeaconBatch extends Message {

  /**
   * Nothing in this file reads these DEFAULT_ constants. A built message holds null, not the
   * default, for any field the builder never set, so readers that want the default must substitute
   * it themselves.
   */
  public static final String DEFAULT_BOOMERANG_VERSION = "";
  public static final String DEFAULT_DOMAIN = "";
  public static final String DEFAULT_API_KEY = "";
  public static final String DEFAULT_DEVICE = "";
  public static final String DEFAULT_MANUFACTURER = "";
  public static final String DEFAULT_TYPE = "";
  public static final String DEFAULT_OS = "";
  public static final String DEFAULT_ISP = "";
  public static final String DEFAULT_CONNECTION_TYPE = "";
  public static final String DEFAULT_SITE_VERSION = "";
  /**
   * Float.equals compares bit patterns, so a latitude of -0F is not equal to this 0F default,
   * while two NaN values are equal to each other.
   */
  public static final Float DEFAULT_LATITUDE = 0F;
  public static final Float DEFAULT_LONGITUDE = 0F;
  /**
   * Collections.emptyList() is shared and rejects modification, so this list must not be handed to
   * code that tries to add records to it.
   */
  public static final List<ClientBeaconBatchRecord> DEFAULT_RECORDS = Collections.emptyList();

  @ProtoField(tag = 1, type = Message.Datatype.STRING)
  public final String boomerang_version;

  @ProtoField(tag = 2, type = Message.Datatype.STRING)
  public final String domain;

  @ProtoField(tag = 3, type = Message.Datatype.STRING)
  public final String api_key;

  @ProtoField(tag = 4, type = Message.Datatype.STRING)
  public final String device;

  @ProtoField(tag = 5, type = Message.Datatype.STRING)
  public final String manufacturer;

  @ProtoField(tag = 6, type = Message.Datatype.STRING)
  public final String type;

  @ProtoField(tag = 7, type = Message.Datatype.STRING)
  public final String os;

  @ProtoField(tag = 8, type = Message.Datatype.STRING)
  public final String isp;

  @ProtoField(tag = 9, type = Message.Datatype.STRING)
  public final String connection_type;

  @ProtoField(tag = 10, type = Message.Datatype.STRING)
  public final String site_version;

  /**
   * FLOAT is a 32-bit wire type, so coordinates keep roughly seven significant digits; above 100
   * degrees, the sixth decimal place is not reliable.
   */
  @ProtoField(tag = 11, type = Message.Datatype.FLOAT)
  public final Float latitude;

  @ProtoField(tag = 12, type = Message.Datatype.FLOAT)
  public final Float longitude;

  /**
   * The constructor assigns this reference directly, so the batch and any builder it came from
   * hold the same SessionInfo instance; that instance is itself immutable.
   */
  @ProtoField(tag = 13)
  public final SessionInfo session;

  /**
   * Repeated message field. Each ClientBeaconBatchRecord is encoded as its own tag-14 entry, and
   * list order is part of equality.
   */
  @ProtoField(tag = 14, label = Message.Label.REPEATED)
  public final List<ClientBeaconBatchRecord> records;

  /**
   * Reached only from Builder.build(). super(builder) runs first so the base Message can take what
   * it needs from the builder, then each field is copied across. records is the only field passed
   * through immutableCopyOf; every other field is plain assignment, so later setter calls on the
   * builder do not change this message.
   */
  private ClientBeaconBatch(Builder builder) {
    super(builder);
    this.boomerang_version = builder.boomerang_version;
    this.domain = builder.domain;
    this.api_key = builder.api_key;
    this.device = builder.device;
    this.manufacturer = builder.manufacturer;
    this.type = builder.type;
    this.os = builder.os;
    this.isp = builder.isp;
    this.connection_type = builder.connection_type;
    this.site_version = builder.site_version;
    this.latitude = builder.latitude;
    this.longitude = builder.longitude;
    this.session = builder.session;
    this.records = immutableCopyOf(builder.records);
  }

  /**
   * The identity check short-circuits first, and instanceof also rejects null. Because the class
   * is final, no subclass can make the comparison asymmetric. Fields are compared in declaration
   * order with the inherited two-argument equals helper, and the first mismatch ends the chain.
   */
  @Override public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ClientBeaconBatch)) return false;
    ClientBeaconBatch o = (ClientBeaconBatch) other;
    return equals(boomerang_version, o.boomerang_version)
        && equals(domain, o.domain)
        && equals(api_key, o.api_key)
        && equals(device, o.device)
        && equals(manufacturer, o.manufacturer)
        && equals(type, o.type)
        && equals(os, o.os)
        && equals(isp, o.isp)
        && equals(connection_type, o.connection_type)
        && equals(site_version, o.site_version)
        && equals(latitude, o.latitude)
        && equals(longitude, o.longitude)
        && equals(session, o.session)
        && equals(records, o.records);
  }

  /**
   * Computes the hash lazily and caches it in the inherited hashCode field, treating 0 as not yet
   * computed. A message whose fields all hash to 0, such as one with every field null, is
   * recomputed on each call. Concurrent callers may both compute it, but they store the same int.
   */
  @Override public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // Folds with a multiplier of 37: the running total is multiplied by 37 before each field's
      // hash is added, so field order matters and overflow simply wraps. A null scalar or nested
      // message contributes 0.
      result = boomerang_version != null ? boomerang_version.hashCode() : 0;
      result = result * 37 + (domain != null ? domain.hashCode() : 0);
      result = result * 37 + (api_key != null ? api_key.hashCode() : 0);
      result = result * 37 + (device != null ? device.hashCode() : 0);
      result = result * 37 + (manufacturer != null ? manufacturer.hashCode() : 0);
      result = result * 37 + (type != null ? type.hashCode() : 0);
      result = result * 37 + (os != null ? os.hashCode() : 0);
      result = result * 37 + (isp != null ? isp.hashCode() : 0);
      result = result * 37 + (connection_type != null ? connection_type.hashCode() : 0);
      result = result * 37 + (site_version != null ? site_version.hashCode() : 0);
      // Float.hashCode uses the bit pattern, so a set 0F latitude hashes the same as an unset null
      // one; equals still tells them apart.
      result = result * 37 + (latitude != null ? latitude.hashCode() : 0);
      result = result * 37 + (longitude != null ? longitude.hashCode() : 0);
      result = result * 37 + (session != null ? session.hashCode() : 0);
      // A null records list contributes 1 rather than 0. Every repeated field in this file follows
      // the same convention.
      result = result * 37 + (records != null ? records.hashCode() : 1);
      // Stored only after the whole fold, so a partially computed value is never cached.
      hashCode = result;
    }
    return result;
  }

  /**
   * Mutable, unsynchronized builder whose fields are public, so assigning a field directly skips
   * its setter, including the checkForNulls step that records(...) applies. build() can be called
   * more than once, and each call yields a separate message reflecting the builder's state at that
   * moment.
   */
  public static final class Builder extends Message.Builder<ClientBeaconBatch> {

    public String boomerang_version;

    public String domain;

    public String api_key;

    public String device;

    public String manufacturer;

    public String type;

    public String os;

    public String isp;

    public String connection_type;

    public String site_version;

    public Float latitude;

    public Float longitude;

    public SessionInfo session;

    public List<ClientBeaconBatchRecord> records;

    public Builder() {
    }

    /**
     * Seeds a builder from an existing message so a caller can change a few fields and build a new
     * one. super(message) runs before the null check and so also receives null; a null message
     * leaves every field unset.
     */
    public Builder(ClientBeaconBatch message) {
      super(message);
      if (message == null) return;
      this.boomerang_version = message.boomerang_version;
      this.domain = message.domain;
      this.api_key = message.api_key;
      this.device = message.device;
      this.manufacturer = message.manufacturer;
      this.type = message.type;
      this.os = message.os;
      this.isp = message.isp;
      this.connection_type = message.connection_type;
      this.site_version = message.site_version;
      this.latitude = message.latitude;
      this.longitude = message.longitude;
      this.session = message.session;
      // The list goes through copyOf, while the nested session is shared by reference as in the
      // message itself.
      this.records = copyOf(message.records);
    }

    /**
     * Every setter overwrites unconditionally and returns this for chaining. Passing null returns
     * the field to unset.
     */
    public Builder boomerang_version(String boomerang_version) {
      this.boomerang_version = boomerang_version;
      return this;
    }

    public Builder domain(String domain) {
      this.domain = domain;
      return this;
    }

    public Builder api_key(String api_key) {
      this.api_key = api_key;
      return this;
    }

    public Builder device(String device) {
      this.device = device;
      return this;
    }

    public Builder manufacturer(String manufacturer) {
      this.manufacturer = manufacturer;
      return this;
    }

    public Builder type(String type) {
      this.type = type;
      return this;
    }

    public Builder os(String os) {
      this.os = os;
      return this;
    }

    public Builder isp(String isp) {
      this.isp = isp;
      return this;
    }

    public Builder connection_type(String connection_type) {
      this.connection_type = connection_type;
      return this;
    }

    public Builder site_version(String site_version) {
      this.site_version = site_version;
      return this;
    }

    public Builder latitude(Float latitude) {
      this.latitude = latitude;
      return this;
    }

    public Builder longitude(Float longitude) {
      this.longitude = longitude;
      return this;
    }

    public Builder session(SessionInfo session) {
      this.session = session;
      return this;
    }

    /**
     * Unlike the scalar setters, the list passes through the base helper before it is stored, so
     * any check that helper makes happens here, not later in build().
     */
    public Builder records(List<ClientBeaconBatchRecord> records) {
      this.records = checkForNulls(records);
      return this;
    }

    /**
     * No required-field check is made: a builder with nothing set still builds, producing a
     * message whose fields are all null.
     */
    @Override
    public ClientBeaconBatch build() {
      return new ClientBeaconBatch(this);
    }
  }

  /**
   * Session-level summary nested inside the batch. The two times and the request-duration total
   * are INT64, while the request count is INT32.
   */
  public static final class SessionInfo extends Message {

    public static final String DEFAULT_ID = "";
    public static final Long DEFAULT_START_TIME = 0L;
    public static final Long DEFAULT_END_TIME = 0L;
    public static final Integer DEFAULT_NETWORK_REQUEST_COUNT_TOTAL = 0;
    public static final Long DEFAULT_NETWORK_REQUEST_DURATION_TOTAL = 0L;

    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String id;

    /**
     * Nothing here relates start_time to end_time; an end_time earlier than start_time is accepted
     * unchanged.
     */
    @ProtoField(tag = 2, type = Message.Datatype.INT64)
    public final Long start_time;

    @ProtoField(tag = 3, type = Message.Datatype.INT64)
    public final Long end_time;

    /**
     * INT32 on the wire. As with every INT32 field in this file, a negative value is encoded as a
     * ten-byte varint.
     */
    @ProtoField(tag = 4, type = Message.Datatype.INT32)
    public final Integer network_request_count_total;

    @ProtoField(tag = 5, type = Message.Datatype.INT64)
    public final Long network_request_duration_total;

    /**
     * Every field is plain assignment from the builder; this message has no repeated fields to
     * pass through a copy helper.
     */
    private SessionInfo(Builder builder) {
      super(builder);
      this.id = builder.id;
      this.start_time = builder.start_time;
      this.end_time = builder.end_time;
      this.network_request_count_total = builder.network_request_count_total;
      this.network_request_duration_total = builder.network_request_duration_total;
    }

    /**
     * Same pattern as the batch: the identity check comes first, the instanceof test rejects null
     * and other types, and then the five fields are compared in order.
     */
    @Override public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof SessionInfo)) return false;
      SessionInfo o = (SessionInfo) other;
      return equals(id, o.id)
          && equals(start_time, o.start_time)
          && equals(end_time, o.end_time)
          && equals(network_request_count_total, o.network_request_count_total)
          && equals(network_request_duration_total, o.network_request_duration_total);
    }

    /**
     * Example: with only network_request_count_total set to 3, the id and both times give 0, the
     * count gives 0*37+3 = 3, and the unset duration gives 3*37+0 = 111, which is then cached.
     */
    @Override public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = id != null ? id.hashCode() : 0;
        result = result * 37 + (start_time != null ? start_time.hashCode() : 0);
        result = result * 37 + (end_time != null ? end_time.hashCode() : 0);
        result = result * 37 + (network_request_count_total != null ? network_request_count_total.hashCode() : 0);
        result = result * 37 + (network_request_duration_total != null ? network_request_duration_total.hashCode() : 0);
        hashCode = result;
      }
      return result;
    }

    /**
     * Plain accumulator for SessionInfo. It has no list fields, so it makes no checkForNulls or
     * copyOf calls.
     */
    public static final class Builder extends Message.Builder<SessionInfo> {

      public String id;

      public Long start_time;

      public Long end_time;

      public Integer network_request_count_total;

      public Long network_request_duration_total;

      public Builder() {
      }

      /**
       * A null message leaves the builder empty, after super(message) has already run.
       */
      public Builder(SessionInfo message) {
        super(message);
        if (message == null) return;
        this.id = message.id;
        this.start_time = message.start_time;
        this.end_time = message.end_time;
        this.network_request_count_total = message.network_request_count_total;
        this.network_request_duration_total = message.network_request_duration_total;
      }

      public Builder id(String id) {
        this.id = id;
        return this;
      }

      public Builder start_time(Long start_time) {
        this.start_time = start_time;
        return this;
      }

      public Builder end_time(Long end_time) {
        this.end_time = end_time;
        return this;
      }

      public Builder network_request_count_total(Integer network_request_count_total) {
        this.network_request_count_total = network_request_count_total;
        return this;
      }

      public Builder network_request_duration_total(Long network_request_duration_total) {
        this.network_request_duration_total = network_request_duration_total;
        return this;
      }

      /**
       * Builds even when nothing is set, giving a SessionInfo whose fields are all null.
       */
      @Override
      public SessionInfo build() {
        return new SessionInfo(this);
      }
    }
  }

  /**
   * One beacon record in the batch. It holds page-level strings, counters, an optional
   * NetworkTimers group and three repeated fields, and it hosts the NetworkTimers and TimerData
   * types declared below it.
   */
  public static final class ClientBeaconBatchRecord extends Message {

    public static final String DEFAULT_PAGE_GROUP = "";
    public static final String DEFAULT_AB_TEST = "";
    public static final String DEFAULT_URL = "";
    public static final Integer DEFAULT_NETWORK_ERROR_CODE = 0;
    public static final Long DEFAULT_TIMESTAMP = 0L;
    /**
     * Shared immutable empty lists, like the batch's DEFAULT_RECORDS. None of them is placed into
     * a message by the constructor.
     */
    public static final List<TimerData> DEFAULT_CUSTOM_TIMERS = Collections.emptyList();
    public static final List<Long> DEFAULT_CUSTOM_METRICS = Collections.emptyList();
    public static final Integer DEFAULT_BEACON_TOTAL = 0;
    public static final Integer DEFAULT_CRASHES_TOTAL = 0;
    public static final Integer DEFAULT_INSTALLS_TOTAL = 0;
    public static final List<String> DEFAULT_CUSTOM_DIMENSIONS = Collections.emptyList();
    public static final String DEFAULT_BEACON_TYPE = "";

    @ProtoField(tag = 1, type = Message.Datatype.STRING)
    public final String page_group;

    @ProtoField(tag = 2, type = Message.Datatype.STRING)
    public final String ab_test;

    @ProtoField(tag = 3, type = Message.Datatype.STRING)
    public final String url;

    @ProtoField(tag = 4, type = Message.Datatype.INT32)
    public final Integer network_error_code;

    @ProtoField(tag = 5, type = Message.Datatype.INT64)
    public final Long timestamp;

    /**
     * No datatype is given, so the field type comes from the annotation's default together with
     * the Java type, here a nested NetworkTimers message.
     */
    @ProtoField(tag = 6)
    public final NetworkTimers network_timers;

    @ProtoField(tag = 7, label = Message.Label.REPEATED)
    public final List<TimerData> custom_timers;

    /**
     * Uses Label.REPEATED rather than a packed label, so each Long is written with its own tag and
     * varint.
     */
    @ProtoField(tag = 8, type = Message.Datatype.INT64, label = Message.Label.REPEATED)
    public final List<Long> custom_metrics;

    /**
     * The three totals are independent INT32 counters; nothing checks them against each other or
     * against the repeated lists.
     */
    @ProtoField(tag = 9, type = Message.Datatype.INT32)
    public final Integer beacon_total;

    @ProtoField(tag = 10, type = Message.Datatype.INT32)
    public final Integer crashes_total;

    @ProtoField(tag = 11, type = Message.Datatype.INT32)
    public final Integer installs_total;

    @ProtoField(tag = 12, type = Message.Datatype.STRING, label = Message.Label.REPEATED)
    public final List<String> custom_dimensions;

    @ProtoField(tag = 13, type = Message.Datatype.STRING)
    public final String beacon_type;

    /**
     * The three repeated fields go through immutableCopyOf, while network_timers, a nested
     * immutable message, is assigned by reference.
     */
    private ClientBeaconBatchRecord(Builder builder) {
      super(builder);
      this.page_group = builder.page_group;
      this.ab_test = builder.ab_test;
      this.url = builder.url;
      this.network_error_code = builder.network_error_code;
      this.timestamp = builder.timestamp;
      this.network_timers = builder.network_timers;
      this.custom_timers = immutableCopyOf(builder.custom_timers);
      this.custom_metrics = immutableCopyOf(builder.custom_metrics);
      this.beacon_total = builder.beacon_total;
      this.crashes_total = builder.crashes_total;
      this.installs_total = builder.installs_total;
      this.custom_dimensions = immutableCopyOf(builder.custom_dimensions);
      this.beacon_type = builder.beacon_type;
    }

    /**
     * Compares all thirteen fields in declaration order; lists are equal only when they match
     * element by element in the same order.
     */
    @Override public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof ClientBeaconBatchRecord)) return false;
      ClientBeaconBatchRecord o = (ClientBeaconBatchRecord) other;
      return equals(page_group, o.page_group)
          && equals(ab_test, o.ab_test)
          && equals(url, o.url)
          && equals(network_error_code, o.network_error_code)
          && equals(timestamp, o.timestamp)
          && equals(network_timers, o.network_timers)
          && equals(custom_timers, o.custom_timers)
          && equals(custom_metrics, o.custom_metrics)
          && equals(beacon_total, o.beacon_total)
          && equals(crashes_total, o.crashes_total)
          && equals(installs_total, o.installs_total)
          && equals(custom_dimensions, o.custom_dimensions)
          && equals(beacon_type, o.beacon_type);
    }

    /**
     * Example: if the three lists are null and only beacon_total is 2, the fold gives 0 through
     * network_timers, then 1, 38, 38*37+2 = 1408, 52096, 1927552, 71319425, and finally
     * 71319425*37, which wraps to -1656148571.
     */
    @Override public int hashCode() {
      int result = hashCode;
      if (result == 0) {
        result = page_group != null ? page_group.hashCode() : 0;
        result = result * 37 + (ab_test != null ? ab_test.hashCode() : 0);
        result = result * 37 + (url != null ? url.hashCode() : 0);
        result = result * 37 + (network_error_code != null ? network_error_code.hashCode() : 0);
        result = result * 37 + (timestamp != null ? timestamp.hashCode() : 0);
        result = result * 37 + (network_timers != null ? network_timers.hashCode() : 0);
        result = result * 37 + (custom_timers != null ? custom_timers.hashCode() : 1);
        result = result * 37 + (custom_metrics != null ? custom_metrics.hashCode() : 1);
        result = result * 37 + (beacon_total != null ? beacon_total.hashCode() : 0);
        result = result * 37 + (crashes_total != null ? crashes_total.hashCode() : 0);
        result = result * 37 + (installs_total != null ? installs_total.hashCode() : 0);
        result = result * 37 + (custom_dimensions != null ? custom_dimensions.hashCode() : 1);
        result = result * 37 + (beacon_type != null ? beacon_type.hashCode() : 0);
        hashCode = result;
      }
      return result;
    }

    /**
     * Builder for a record. Its three list setters pass through checkForNulls, but assigning the
     * public list fields directly bypasses that step.
     */
    public static final class Builder extends Message.Builder<ClientBeaconBatchRecord> {

      public String page_group;

      public String ab_test;

      public String url;

      public Integer network_error_code;

      public Long timestamp;

      public NetworkTimers network_timers;

      public List<TimerData> custom_timers;

      public List<Long> custom_metrics;

      public Integer beacon_total;

      public Integer crashes_total;

      public Integer installs_total;

      public List<String> custom_dimensions;

      public String beacon_type;

      public Builder() {
      }

      /**
       * super(message) runs first even when message is null. The list fields go through copyOf,
       * and network_timers is shared by reference.
       */
      public Builder(ClientBeaconBatchRecord message) {
        super(message);
        if (message == null) return;
        this.page_group = message.page_group;
        this.ab_test = message.ab_test;
        this.url = message.url;
        this.network_error_code = message.network_error_code;
        this.timestamp = message.timestamp;
        this.network_timers = message.network_timers;
        this.custom_timers = copyOf(message.custom_timers);
        this.custom_metrics = copyOf(message.custom_metrics);
        this.beacon_total = message.beacon_total;
        this.crashes_total = message.crashes_total;
        this.installs_total = message.installs_total;
        this.custom_dimensions = copyOf(message.custom_dimensions);
        this.beacon_type = message.beacon_type;
      }

      public Builder page_group(String page_group) {
        this.page_group = page_group;
        return this;
      }

      public Builder ab_test(String ab_test) {
        this.ab_test = ab_test;
        return this;
      }

      public Builder url(String url) {
        this.url = url;
        return this;
      }

      public Builder network_error_code(Integer network_error_code) {
        this.network_error_code = network_error_code;
        return this;
      }

      public Builder timestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
      }

      public Builder network_timers(NetworkTimers network_timers) {
        this.network_timers = network_timers;
        return this;
      }

      /**
       * Replaces the whole list instead of appending; to add one timer, a caller must supply a new
       * list containing the old entries.
       */
      public Builder custom_timers(List<TimerData> custom_timers) {
        this.custom_timers = checkForNulls(custom_timers);
        return this;
      }

      public Builder custom_metrics(List<Long> custom_metrics) {
        this.custom_metrics = checkForNulls(custom_metrics);
        return this;
      }

      public Builder beacon_total(Integer beacon_total) {
        this.beacon_total = beacon_total;
        return this;
      }

      public Builder crashes_total(Integer crashes_total) {
        this.crashes_total = crashes_total;
        return this;
      }

      public Builder installs_total(Integer installs_total) {
        this.installs_total = installs_total;
        return this;
      }

      /**
       * Like the other list setters, this replaces the list as a whole, and element order is
       * preserved into the built message.
       */
      public Builder custom_dimensions(List<String> custom_dimensions) {
        this.custom_dimensions = checkForNulls(custom_dimensions);
        return this;
      }

      public Builder beacon_type(String beacon_type) {
        this.beacon_type = beacon_type;
        return this;
      }

      /**
       * Builds without validation; an empty builder yields a record with every field null.
       */
      @Override
      public ClientBeaconBatchRecord build() {
        return new ClientBeaconBatchRecord(this);
      }
    }

    /**
     * Six optional TimerData slots, one per network phase named by its field. No DEFAULT_
     * constants exist here, so an unset timer is simply null.
     */
    public static final class NetworkTimers extends Message {

      @ProtoField(tag = 1)
      public final TimerData request_duration_timer;

      @ProtoField(tag = 2)
      public final TimerData dns_timer;

      @ProtoField(tag = 3)
      public final TimerData tcp_timer;

      @ProtoField(tag = 4)
      public final TimerData ssl_timer;

      @ProtoField(tag = 5)
      public final TimerData time_to_first_byte_timer;

      @ProtoField(tag = 6)
      public final TimerData time_to_last_byte_timer;

      /**
       * All six fields are plain reference assignments of immutable TimerData messages.
       */
      private NetworkTimers(Builder builder) {
        super(builder);
        this.request_duration_timer = builder.request_duration_timer;
        this.dns_timer = builder.dns_timer;
        this.tcp_timer = builder.tcp_timer;
        this.ssl_timer = builder.ssl_timer;
        this.time_to_first_byte_timer = builder.time_to_first_byte_timer;
        this.time_to_last_byte_timer = builder.time_to_last_byte_timer;
      }

      /**
       * Two groups are equal only when all six timers match; a null timer equals only another null
       * timer.
       */
      @Override public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof NetworkTimers)) return false;
        NetworkTimers o = (NetworkTimers) other;
        return equals(request_duration_timer, o.request_duration_timer)
            && equals(dns_timer, o.dns_timer)
            && equals(tcp_timer, o.tcp_timer)
            && equals(ssl_timer, o.ssl_timer)
            && equals(time_to_first_byte_timer, o.time_to_first_byte_timer)
            && equals(time_to_last_byte_timer, o.time_to_last_byte_timer);
      }

      /**
       * An empty group hashes to 0 at every step, so its hash is never cached and is recomputed on
       * each call.
       */
      @Override public int hashCode() {
        int result = hashCode;
        if (result == 0) {
          result = request_duration_timer != null ? request_duration_timer.hashCode() : 0;
          result = result * 37 + (dns_timer != null ? dns_timer.hashCode() : 0);
          result = result * 37 + (tcp_timer != null ? tcp_timer.hashCode() : 0);
          result = result * 37 + (ssl_timer != null ? ssl_timer.hashCode() : 0);
          result = result * 37 + (time_to_first_byte_timer != null ? time_to_first_byte_timer.hashCode() : 0);
          result = result * 37 + (time_to_last_byte_timer != null ? time_to_last_byte_timer.hashCode() : 0);
          hashCode = result;
        }
        return result;
      }

      /**
       * Builder with one chained setter per timer slot; none of the setters validates its
       * argument.
       */
      public static final class Builder extends Message.Builder<NetworkTimers> {

        public TimerData request_duration_timer;

        public TimerData dns_timer;

        public TimerData tcp_timer;

        public TimerData ssl_timer;

        public TimerData time_to_first_byte_timer;

        public TimerData time_to_last_byte_timer;

        public Builder() {
        }

        /**
         * Copies the six references from the source message; a null source leaves all six unset.
         */
        public Builder(NetworkTimers message) {
          super(message);
          if (message == null) return;
          this.request_duration_timer = message.request_duration_timer;
          this.dns_timer = message.dns_timer;
          this.tcp_timer = message.tcp_timer;
          this.ssl_timer = message.ssl_timer;
          this.time_to_first_byte_timer = message.time_to_first_byte_timer;
          this.time_to_last_byte_timer = message.time_to_last_byte_timer;
        }

        public Builder request_duration_timer(TimerData request_duration_timer) {
          this.request_duration_timer = request_duration_timer;
          return this;
        }

        public Builder dns_timer(TimerData dns_timer) {
          this.dns_timer = dns_timer;
          return this;
        }

        public Builder tcp_timer(TimerData tcp_timer) {
          this.tcp_timer = tcp_timer;
          return this;
        }

        public Builder ssl_timer(TimerData ssl_timer) {
          this.ssl_timer = ssl_timer;
          return this;
        }

        public Builder time_to_first_byte_timer(TimerData time_to_first_byte_timer) {
          this.time_to_first_byte_timer = time_to_first_byte_timer;
          return this;
        }

        public Builder time_to_last_byte_timer(TimerData time_to_last_byte_timer) {
          this.time_to_last_byte_timer = time_to_last_byte_timer;
          return this;
        }

        /**
         * Builds even with no timers set.
         */
        @Override
        public NetworkTimers build() {
          return new NetworkTimers(this);
        }
      }
    }

    /**
     * Summary of a series of timings: a count, bounds, a sum, a sum of squares and an opaque
     * histogram byte string. The constructor does not check that min is at most max or that sum
     * and sum_sq agree with total; it stores what the builder holds.
     */
    public static final class TimerData extends Message {

      public static final Integer DEFAULT_TOTAL = 0;
      public static final Integer DEFAULT_MIN = 0;
      public static final Integer DEFAULT_MAX = 0;
      public static final Long DEFAULT_SUM = 0L;
      /**
       * As elsewhere, these defaults are not applied by the constructor.
       */
      public static final Long DEFAULT_SUM_SQ = 0L;
      /**
       * ByteString.EMPTY is Wire's shared zero-length ByteString.
       */
      public static final ByteString DEFAULT_HISTOGRAM = ByteString.EMPTY;

      @ProtoField(tag = 1, type = Message.Datatype.INT32)
      public final Integer total;

      @ProtoField(tag = 2, type = Message.Datatype.INT32)
      public final Integer min;

      @ProtoField(tag = 3, type = Message.Datatype.INT32)
      public final Integer max;

      /**
       * sum and sum_sq are INT64, while total, min and max are INT32, so the aggregates have more
       * range than the individual bounds.
       */
      @ProtoField(tag = 4, type = Message.Datatype.INT64)
      public final Long sum;

      @ProtoField(tag = 5, type = Message.Datatype.INT64)
      public final Long sum_sq;

      /**
       * Compared in equals and hashed through ByteString's own methods, so two histograms with the
       * same bytes match.
       */
      @ProtoField(tag = 6, type = Message.Datatype.BYTES)
      public final ByteString histogram;

      /**
       * All six fields are assigned from the builder, and the histogram reference is kept as
       * given.
       */
      private TimerData(Builder builder) {
        super(builder);
        this.total = builder.total;
        this.min = builder.min;
        this.max = builder.max;
        this.sum = builder.sum;
        this.sum_sq = builder.sum_sq;
        this.histogram = builder.histogram;
      }

      @Override public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof TimerData)) return false;
        TimerData o = (TimerData) other;
        return equals(total, o.total)
            && equals(min, o.min)
            && equals(max, o.max)
            && equals(sum, o.sum)
            && equals(sum_sq, o.sum_sq)
            && equals(histogram, o.histogram);
      }

      /**
       * Example: with only total = 1 set, the fold starts at 1 and each of the five unset fields
       * multiplies by 37, giving 37 to the fifth power = 69343957.
       */
      @Override public int hashCode() {
        int result = hashCode;
        if (result == 0) {
          result = total != null ? total.hashCode() : 0;
          result = result * 37 + (min != null ? min.hashCode() : 0);
          result = result * 37 + (max != null ? max.hashCode() : 0);
          result = result * 37 + (sum != null ? sum.hashCode() : 0);
          result = result * 37 + (sum_sq != null ? sum_sq.hashCode() : 0);
          result = result * 37 + (histogram != null ? histogram.hashCode() : 0);
          hashCode = result;
        }
        return result;
      }

      /**
       * Builder for TimerData; fields set directly or through setters are stored unchanged by
       * build().
       */
      public static final class Builder extends Message.Builder<TimerData> {

        public Integer total;

        public Integer min;

        public Integer max;

        public Long sum;

        public Long sum_sq;

        public ByteString histogram;

        public Builder() {
        }

        /**
         * Starts from an existing TimerData so one statistic can be changed without re-entering
         * the rest; a null source leaves everything unset.
         */
        public Builder(TimerData message) {
          super(message);
          if (message == null) return;
          this.total = message.total;
          this.min = message.min;
          this.max = message.max;
          this.sum = message.sum;
          this.sum_sq = message.sum_sq;
          this.histogram = message.histogram;
        }

        public Builder total(Integer total) {
          this.total = total;
          return this;
        }

        public Builder min(Integer min) {
          this.min = min;
          return this;
        }

        public Builder max(Integer max) {
          this.max = max;
          return this;
        }

        public Builder sum(Long sum) {
          this.sum = sum;
          return this;
        }

        public Builder sum_sq(Long sum_sq) {
          this.sum_sq = sum_sq;
          return this;
        }

        /**
         * Passing null clears the histogram; it does not substitute DEFAULT_HISTOGRAM.
         */
        public Builder histogram(ByteString histogram) {
          this.histogram = histogram;
          return this;
        }

        /**
         * Produces a new TimerData on each call, even with nothing set.
         */
        @Override
        public TimerData build() {
          return new TimerData(this);
        }
      }
    }
  }
}
