/*
 * Plain data holders for an advanced network configuration, nested in three levels: a top-level
 * option with a list of sequences, each sequence with its own list of packets. Each level has only
 * getters and setters, so the values come from whoever fills it in. The int fields default to 0
 * when never set. The boxed Long intervals default to null instead, so a caller can tell "unset"
 * apart from zero.
 */
package com.ixbetia.libsmartconfig.model;

import java.util.List;

public class AdvanceNetConfigBean {

    private int option;
    /**
     * Null until set; callers that iterate it must check for null first.
     */
    private List<SequenceBean> sequence;

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public List<SequenceBean> getSequence() {
        return sequence;
    }

    public void setSequence(List<SequenceBean> sequence) {
        this.sequence = sequence;
    }

    /**
     * One named sequence: a repeat count, two Long intervals and the packets it carries.
     */
    public static class SequenceBean {

        private String name;
        private int repeat;
        /**
         * A Long, not a long, so getRepeatInterval returns null when unset; assigning that to a
         * long throws NullPointerException on unboxing.
         */
        private Long repeatInterval;
        private Long sequenceInterval;
        private List<PacketsBean> packets;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Long getRepeatInterval() {
            return repeatInterval;
        }

        public void setRepeatInterval(Long repeatInterval) {
            this.repeatInterval = repeatInterval;
        }

        public int getRepeat() {
            return repeat;
        }

        public void setRepeat(int repeat) {
            this.repeat = repeat;
        }

        public Long getSequenceInterval() {
            return sequenceInterval;
        }

        public void setSequenceInterval(Long sequenceInterval) {
            this.sequenceInterval = sequenceInterval;
        }

        public List<PacketsBean> getPackets() {
            return packets;
        }

        public void setPackets(List<PacketsBean> packets) {
            this.packets = packets;
        }

        /**
         * One packet: a target address and port, a length, its own repeat settings and a string
         * payload.
         */
        public static class PacketsBean {

            private String address;
            private int port;
            private int length;
            private Long repeatInterval;
            private int repeat;
            private Long packetInterval;
            /**
             * Stored exactly as given; nothing here parses or checks it against length.
             */
            private String data;

            public String getAddress() {
                return address;
            }

            public void setAddress(String address) {
                this.address = address;
            }

            public int getPort() {
                return port;
            }

            public void setPort(int port) {
                this.port = port;
            }

            public int getLength() {
                return length;
            }

            public void setLength(int length) {
                this.length = length;
            }

            public Long getRepeatInterval() {
                return repeatInterval;
            }

            public void setRepeatInterval(Long repeatInterval) {
                this.repeatInterval = repeatInterval;
            }

            public int getRepeat() {
                return repeat;
            }

            public void setRepeat(int repeat) {
                this.repeat = repeat;
            }

            public Long getPacketInterval() {
                return packetInterval;
            }

            public void setPacketInterval(Long packetInterval) {
                this.packetInterval = packetInterval;
            }

            public String getData() {
                return data;
            }

            public void setData(String data) {
                this.data = data;
            }
        }
    }
}
