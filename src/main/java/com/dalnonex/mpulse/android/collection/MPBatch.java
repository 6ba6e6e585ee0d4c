/*
 * Turns a map of collected batch records into one protobuf ClientBeaconBatch message and its
 * bytes, and converts timer histograms between int arrays and a compact binary form. serialize
 * first fills the batch-wide fields from MPConfig, MPDemographics and the current MPSession. It
 * then maps each MPBatchRecord to a record message, using private helpers for the session and for
 * timers. Timer histograms are encoded with histogramIntArrayToBinary in format 1 before being
 * attached as bytes. binaryHistogramToIntArray reads all three encoder layouts back into an array
 * of MPBucketUtility.BUCKET_COUNT buckets.
 */
package com.dalnonex.mpulse.android.collection;

import com.dalnonex.mpulse.android.MPLog;
import com.dalnonex.mpulse.android.MPulse;
import com.dalnonex.mpulse.android.collection.ClientBeaconBatch.ClientBeaconBatchRecord;
import com.dalnonex.mpulse.android.config.MPConfig;
import com.dalnonex.mpulse.android.demographics.MPDemographics;
import com.dalnonex.mpulse.android.session.MPSession;
import com.squareup.wire.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MPBatch {
    /**
     * Only the values are serialized, in the map's own iteration order; the keys are never read in
     * this class.
     */
    private Map<String, MPBatchRecord> _records;
    
    private static final String LOG_TAG = "MPBatch";
    private static final String BEACON_TYPE = "Android";
    
    /**
     * Keeps the reference without copying, so entries the caller adds or removes before serialize
     * appear in the output.
     */
    public MPBatch(Map<String, MPBatchRecord> records) {
        _records = records;
    }
    
    /**
     * Reads the shared config, demographics and session singletons at call time, not at
     * construction; any exception they or the builders throw propagates to the caller.
     */
    public byte[] serialize() throws Exception {
        ClientBeaconBatch.Builder protobufBatchBuilder = new ClientBeaconBatch.Builder();
        
        MPConfig config = MPConfig.sharedInstance();
        
        // ------------------------
        // Add top level properties
        // ------------------------
        protobufBatchBuilder.boomerang_version = MPulse.MPULSE_VERSION;
        protobufBatchBuilder.api_key = config.getAPIKey();

        MPDemographics demographics = MPDemographics.sharedInstance();
        protobufBatchBuilder.manufacturer = demographics.getDeviceManufacturer();
        protobufBatchBuilder.device = demographics.getDeviceModel();
        protobufBatchBuilder.type = demographics.getDeviceType();
        protobufBatchBuilder.os = demographics.getOSVersion();
        String carrierName = demographics.getCarrierName();
        // The carrier is optional; when it is null the isp field is left unset instead of being
        // assigned null.
        if (carrierName != null) {
            protobufBatchBuilder.isp = carrierName;    
        }
        protobufBatchBuilder.connection_type = demographics.getConnectionType();
        protobufBatchBuilder.site_version = demographics.getApplicationVersion();
        float lat = demographics.getLatitude();
        float lon = demographics.getLongitude();
        // Both coordinates are sent only when both are non-zero, so a position with exactly zero
        // latitude or longitude counts as absent and neither field is set.
        if (lat != 0 && lon != 0) {
            protobufBatchBuilder.latitude = lat;
            protobufBatchBuilder.longitude = lon;
        }

        // Real mPulse user sessions, if available
        ClientBeaconBatch.SessionInfo protobufSession = this.serializeSession();
        // serializeSession returns null when there is no started session, and the session field
        // then stays null.
        protobufBatchBuilder.session = protobufSession;

        // ------------------
        // Add batch records
        // ------------------
        List<ClientBeaconBatchRecord> protobufRecords = new ArrayList<ClientBeaconBatchRecord>();
        for (MPBatchRecord record : _records.values()) {
        
            ClientBeaconBatchRecord.Builder protobufRecordBuilder = new ClientBeaconBatchRecord.Builder();
            
            // Timestamp
            protobufRecordBuilder.timestamp = record.getTimestamp();
            
            // Set network error code
            if (record.getNetworkErrorCode() != 0) {
                // A zero code means no error, so the field is set only for non-zero codes; the
                // short is widened to int for the message.
                protobufRecordBuilder.network_error_code = (int)record.getNetworkErrorCode();
            }
            
            protobufRecordBuilder.ab_test = record.getAbTest();
            
            // Set group title
            protobufRecordBuilder.page_group = record.getPageGroup();
            
            // Set URL
            protobufRecordBuilder.url = record.getUrl();

            // Set custom dimensions
            protobufRecordBuilder.custom_dimensions = record.getCustomDimensions();
            
            // Set beacon type
            protobufRecordBuilder.beacon_type = BEACON_TYPE;
            
            // Serialize the individual network timers
            if (record.getNetworkRequestTimer() != null) {
                // Network timers are emitted only when a request-duration timer exists. The DNS,
                // TCP, SSL and first- and last-byte timers are each optional, and they are dropped
                // entirely when the request timer is null.
                ClientBeaconBatchRecord.NetworkTimers.Builder protobufNetworkTimersBuilder = new ClientBeaconBatchRecord.NetworkTimers.Builder();
                ClientBeaconBatchRecord.TimerData protobufRequestDurationTimerData = this.serializeTimerData(record.getNetworkRequestTimer());
                protobufNetworkTimersBuilder.request_duration_timer = protobufRequestDurationTimerData;

                if (record.getDnsTimer() != null) {
                    ClientBeaconBatchRecord.TimerData protobufDNSTimerData = this.serializeTimerData(record.getDnsTimer());
                    protobufNetworkTimersBuilder.dns_timer = protobufDNSTimerData;
                }

                if (record.getTcpHandshakeTimer() != null) {
                    ClientBeaconBatchRecord.TimerData protobufTCPTimerData = this.serializeTimerData(record.getTcpHandshakeTimer());
                    protobufNetworkTimersBuilder.tcp_timer = protobufTCPTimerData;
                }

                if (record.getSslHandshakeTimer() != null) {
                    ClientBeaconBatchRecord.TimerData protobufSSLTimerData = this.serializeTimerData(record.getSslHandshakeTimer());
                    protobufNetworkTimersBuilder.ssl_timer = protobufSSLTimerData;
                }

                if (record.getTimeToFirstByteTimer() != null) {
                    ClientBeaconBatchRecord.TimerData protobufTTFBTimerData = this.serializeTimerData(record.getTimeToFirstByteTimer());
                    protobufNetworkTimersBuilder.time_to_first_byte_timer = protobufTTFBTimerData;
                }

                if (record.getTimeToLastByteTimer() != null) {
                    ClientBeaconBatchRecord.TimerData protobufTTLBTimerData = this.serializeTimerData(record.getTimeToLastByteTimer());
                    protobufNetworkTimersBuilder.time_to_last_byte_timer = protobufTTLBTimerData;
                }
                
                protobufRecordBuilder.network_timers = protobufNetworkTimersBuilder.build();
            }

            // Set custom timers
            if (record.hasCustomTimers()) {
                // Timers are converted in list order, so each position in the message matches the
                // same position in the record's list.
                List<MPTimerData> customTimers = record.getCustomTimers();
                List<ClientBeaconBatchRecord.TimerData> protobufCustomTimers = new ArrayList<ClientBeaconBatchRecord.TimerData>();
                
                for (int i = 0; i < customTimers.size(); i++) {
                    MPTimerData timerData = customTimers.get(i);
                
                    ClientBeaconBatchRecord.TimerData protobufTimerData = this.serializeTimerData(timerData);

                    protobufCustomTimers.add(protobufTimerData);
                }

                protobufRecordBuilder.custom_timers = protobufCustomTimers;
            }

            // Set custom metrics
            if (record.hasCustomMetrics()) {
                List<Integer> customMetrics = record.getCustomMetrics();
                // Each Integer metric is widened to Long for the message field, keeping list
                // order.
                List<Long> protobufCustomMetrics = new ArrayList<Long>();
                
                for (int i = 0; i < customMetrics.size(); i++) {
                    Long metricValue = customMetrics.get(i).longValue();
                    protobufCustomMetrics.add(metricValue);
                }

                protobufRecordBuilder.custom_metrics = protobufCustomMetrics;
            }
            
            // The beacon, crash and install totals are copied for every record, whatever kind of
            // beacon produced it.
            protobufRecordBuilder.beacon_total = record.getTotalBeacons();

            protobufRecordBuilder.crashes_total = record.getTotalCrashes();
            
            protobufRecordBuilder.installs_total = record.getTotalInstalls();
            
            protobufRecords.add(protobufRecordBuilder.build());
        }

        protobufBatchBuilder.records = protobufRecords;

       ClientBeaconBatch protobufBatch = protobufBatchBuilder.build();
     
       return protobufBatch.toByteArray();
    }

    /**
     * Converts a MPSession object to a session object in protobuf land.
     * 
     * @return A converted session, or null if no session is started
     */
    private ClientBeaconBatch.SessionInfo serializeSession() {
        MPSession session = MPSession.sharedInstance();
        
        // A session is sent only when it has an ID and has been started; otherwise only a debug
        // line is logged and null is returned.
        if (session.getID() != null && session.isStarted()) {
            MPLog.debug(LOG_TAG, "Serializing session (ID: " + session.getID() + ", started: " + session.isStarted() + ")");
            
            ClientBeaconBatch.SessionInfo.Builder protobufSessionBuilder = new ClientBeaconBatch.SessionInfo.Builder();
            
            protobufSessionBuilder.id = session.getID();
            
            // Times are epoch milliseconds from Date.getTime. The end time is the time of the
            // session's last beacon, not the time of serialization.
            protobufSessionBuilder.start_time = session.getStartTime().getTime(); 
            
            protobufSessionBuilder.end_time = session.getLastBeaconTime().getTime(); 
            
            protobufSessionBuilder.network_request_count_total = session.getTotalNetworkRequestCount();
            
            // The cast to long drops any fractional part of the total duration.
            protobufSessionBuilder.network_request_duration_total = (long)session.getTotalNetworkRequestDuration();

            return protobufSessionBuilder.build();
        } else {
            MPLog.debug(LOG_TAG, "No session (ID: " + session.getID() + ", started: " + session.isStarted() + ")");
            return null;
        }
    }
    
    // ----------------
    // Helper Functions
    // ----------------

    /**
     * 
     * Converts a MPTimerData object to a TimerData object and populates the required fields
     * 
     * @param localTimerData An initialized TimerData object
     */
    private ClientBeaconBatchRecord.TimerData serializeTimerData(MPTimerData localTimerData) {
        // Creates a fresh builder, fills it through the overload below and returns the built
        // message.
        ClientBeaconBatchRecord.TimerData.Builder protobufTimerDataBuilder = new ClientBeaconBatchRecord.TimerData.Builder();

        this.serializeTimerData(localTimerData, protobufTimerDataBuilder);

        return protobufTimerDataBuilder.build();
    }
    
    private void serializeTimerData(MPTimerData localTimerData, ClientBeaconBatchRecord.TimerData.Builder protobufTimerDataBuilder) {
        // The timer's count goes into the total field; min, max, sum and sum of squares are copied
        // unchanged.
        protobufTimerDataBuilder.total(localTimerData.getCount());
        
        protobufTimerDataBuilder.min(localTimerData.getMin());
        
        protobufTimerDataBuilder.max(localTimerData.getMax());
        
        protobufTimerDataBuilder.sum(localTimerData.getSum());
        
        protobufTimerDataBuilder.sum_sq(localTimerData.getSumOfSquares());
        
        // If this timer has a histogram, convert it to a binary format and copy it to the request
        if (localTimerData.hasHistogram()) {
            int[] histogram = localTimerData.getHistogramArray();
            
            // Format 1 stores 16-bit values, and it returns null instead of bytes when every
            // bucket is zero.
            byte[] compressedHistogram = histogramIntArrayToBinary(histogram, (byte) 1);
            protobufTimerDataBuilder.histogram(ByteString.of(compressedHistogram)); 
        }
    }
    
    /**
     * Converts a histogram int array to its compact binary representation.
     *
     * Non-zero elements are written as an index delta byte followed by the value bytes.
     *
     * @param array histogram values
     * @param method 0 = sparse elements with 32-bit values (zero elements keep their space),
     *               1 = sparse elements with 16-bit values,
     *               2 = sparse elements with 32-bit values and a format header byte
     * @return the binary histogram, or null for methods 1 and 2 if all elements are zero
     */
    public static final byte[] histogramIntArrayToBinary(int[] array, byte method) {
        byte[] ByteArray = null;
        int writePos = 0;      // next byte to write
        int deltaPos = 0;      // byte that receives the next index delta
        int lastIndex = 0;     // index of the previous non-zero element
        switch(method) {
            case 0: // Sparse elements, 32-bit values
                // Format 0 gives every element a fixed 5-byte slot: a lead byte, then a big-endian
                // 32-bit value. A zero element just skips its slot, so the output is always
                // array.length * 5 bytes.
                ByteArray = new byte[array.length * 5];
                for(int i = 0; i < array.length; i++) {
                    if(array[i] == 0) {
                        writePos += 5;
                    }
                    else {
                        // The gap from the previous non-zero index is written into the lead byte
                        // reserved by the previous element, or into byte 0 for the first one. This
                        // element's own lead byte is then reserved for the next gap.
                        ByteArray[deltaPos] = (byte)(i - lastIndex);
                        deltaPos = writePos++;
                        ByteArray[writePos++] = (byte)(array[i] >> 24);
                        ByteArray[writePos++] = (byte)(array[i] >> 16);
                        ByteArray[writePos++] = (byte)(array[i] >> 8);
                        ByteArray[writePos++] = (byte)array[i];
                        lastIndex = i;
                    }
                }
                // The last non-zero element's lead byte gets 0xFF; if every element is zero, byte
                // 0 gets it.
                ByteArray[deltaPos] = (byte)0xFF;

                for(int i = 0; i < array.length; i++) {
                    if(array[i] != 0) {
                        // Byte 0 is overwritten with the first non-zero index. Clearing its high
                        // bit is what makes binaryHistogramToIntArray choose this fixed-slot
                        // layout; an all-zero input ends with byte 0 = 0x7F.
                        ByteArray[0] = (byte)i;
                        break;
                    }
                }
                ByteArray[0] &= (byte)0x7F;
                break;

            case 1: // Sparse elements, 16-bit values
                lastIndex = 0;
                // Byte 0 is reserved for the first non-zero index, so writing starts at byte 1.
                writePos++;
                ByteArray = new byte[array.length * 3 + 1];
                for(int i = 0; i < array.length; i++) {
                    // Example: [0,0,0,7,0,9] gives 0x83, 0x02, 0x00, 0x07, 0x00, 0x00, 0x09. Byte
                    // 0 is 0x80|3, then each entry is the gap to the next non-zero index followed
                    // by the value, with a gap of 0 marking the last entry.
                    if(array[i] != 0) {
                        if (array[i] > 65535) {
                            MPLog.debug(LOG_TAG, "Detected histogram element value overflow > 64k. Capping the value at 64k.");

                            // The cap is written back into the array that was passed in, so the
                            // caller's histogram is changed in place.
                            array[i] = 65535;
                        }
                        ByteArray[deltaPos] = (byte)(i - lastIndex);
                        deltaPos = writePos++;
                        ByteArray[writePos++] = (byte)(array[i] >> 8);
                        ByteArray[writePos++] = (byte)array[i];
                        lastIndex = i;
                    }
                }
                // If only the reserved byte 0 was counted, every element was zero, so there is
                // nothing to send.
                if(writePos == 1)
                    return null;

                // The last entry's gap byte is 0. Setting bit 7 of byte 0 marks the sparse layout,
                // and because no header byte follows, the decoder reads 16-bit values.
                ByteArray[deltaPos] = 0;
                ByteArray[0] |= (byte)0x80;
                break;

            case 2: // Sparse elements, 32-bit values, with format header byte
                lastIndex = 0;
                writePos++;
                // Two bytes are reserved: byte 0 for the first index and byte 1 for the format
                // header.
                writePos++;
                ByteArray = new byte[array.length * 5 + 2];
                for(int i = 0; i < array.length; i++) {
                    if(array[i] != 0) {
                        ByteArray[deltaPos] = (byte)(i - lastIndex);
                        deltaPos = writePos++;
                        ByteArray[writePos++] = (byte)(array[i] >> 24);
                        ByteArray[writePos++] = (byte)(array[i] >> 16);
                        ByteArray[writePos++] = (byte)(array[i] >> 8);
                        ByteArray[writePos++] = (byte)array[i];
                        lastIndex = i;
                    }
                }
                if(writePos == 2)
                    return null;

                ByteArray[deltaPos] = 0;
                ByteArray[0] |= (byte)0x80;
                // Header 0x81 makes the decoder read 32-bit values (its format 1), whereas encoder
                // format 1 writes no header and is decoded as 16-bit.
                ByteArray[1] = 1;
                ByteArray[1] |= (byte)0x80;
                break;

            default:
                break;
        }
        // Trims the buffer to the bytes actually written; for format 0 that is the whole length *
        // 5.
        byte[] NewByteArray = new byte[writePos];
        System.arraycopy(ByteArray, 0, NewByteArray, 0, writePos);

        return NewByteArray;
    }

    /**
     * Decodes the output of histogramIntArrayToBinary for any of its three formats into
     * BUCKET_COUNT buckets, leaving the others zero. Null input gives null.
     */
    public static final int[] binaryHistogramToIntArray(byte[] array) {
        if (array == null) {
            return null;
        }

        int[] IntArray = new int[MPBucketUtility.BUCKET_COUNT];
        int readPos = 0;
        int index = 0;
        int nextIndex = 0;
        // Bit 7 of byte 0 selects the sparse layouts (encoder formats 1 and 2); otherwise the
        // fixed 5-byte slots of format 0 are read.
        if((array[0] & 0x80) == 0x80) {
            int method = 0;
            index = array[readPos++] & 0x7F;
            // An optional header byte with the high bit set carries the format
            if ((array[readPos] & 0x80) == 0x80) {
                method = array[readPos] & 0x7F;
                readPos++;
            }
            // nextIndex accumulates the gaps. Each gap byte comes before the value it belongs to
            // but points to the next non-zero bucket, so index jumps to nextIndex after each
            // store.
            nextIndex = index;
            switch(method) {
                case 0: // 16-bit values
                    do {
                        nextIndex += array[readPos++] & 0x7F;
                        // Java evaluates operands left to right, so the high byte is read before
                        // the low byte; the 0xFFFF mask removes the high byte's sign extension.
                        // Bytes 0x00, 0x07 give 7.
                        IntArray[index++] = (array[readPos++] << 8 | (array[readPos++] & 0xFF)) & 0xFFFF;
                        index = nextIndex;
                    } while (readPos < array.length);
                    break;
                case 1: // 32-bit values
                    do {
                        nextIndex += array[readPos++] & 0x7F;
                        // Big-endian 32-bit value; only the top byte is left unmasked, because it
                        // fills bits 24 to 31.
                        IntArray[index++] = (array[readPos++] << 24) | ((array[readPos++] & 0xFF) << 16) | ((array[readPos++] & 0xFF) << 8) | (array[readPos++] & 0xFF);
                        index = nextIndex;
                    } while (readPos < array.length);
                    break;
                default:
                    break;
            }
        }
        else {
            do {
                // The lead byte of each 5-byte slot is skipped, and its four value bytes fill the
                // next bucket in order, zeros included.
                readPos++;
                IntArray[index++] = ((array[readPos++] << 24) | ((array[readPos++] & 0xFF) << 16) | ((array[readPos++] & 0xFF) << 8) | (array[readPos++] & 0xFF));
            } while (readPos < array.length);
        }
        return IntArray;
    }
}
