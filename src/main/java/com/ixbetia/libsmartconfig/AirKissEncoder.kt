package com.ixbetia.libsmartconfig

/**
 * Encodes an SSID and password for AirKiss. The information travels in the LENGTHS of UDP
 * packets; encodedData is the sequence of lengths to send, in order:
 *
 * 1. Guide field: the lengths 1, 2, 3, 4, repeated, so the receiver can learn the length offset.
 * 2. Magic code field: four 9-bit values 0x00|hi(total), 0x10|lo(total), 0x20|hi(crc), 0x30|lo(crc),
 *    where total is the length of the data (password + random char + SSID) and crc the CRC8 of
 *    the SSID; hi/lo are the high and low nibble.
 * 3. Prefix code field: 0x40|hi(len), 0x50|lo(len), 0x60|hi(crc), 0x70|lo(crc), where len is the
 *    password length and crc the CRC8 of that length byte.
 * 4. Sequence fields: the data cut into 4-byte groups (the last may be shorter). Each group n is
 *    sent as a sequence header 0x80|(CRC8 of [n, group bytes] & 0x7F), 0x80|n, followed by its
 *    bytes, each as 0x100|byte.
 *
 * CRC8 is the Dallas/Maxim one: reflected polynomial 0x8C, initial value 0.
 */
class AirKissEncoder(ssid: String, password: String, val randomChar: Char) {

    private val mEncodedData = ArrayList<Int>()

    val encodedData: IntArray
        get() = mEncodedData.toIntArray()

    init {
        val ssidBytes = ssid.toByteArray(Charsets.UTF_8)
        val passwordBytes = password.toByteArray(Charsets.UTF_8)
        val data = passwordBytes + byteArrayOf(randomChar.code.toByte()) + ssidBytes

        for (i in 0 until GUIDE_REPEAT) {
            appendGuideField()
        }
        for (i in 0 until MAGIC_REPEAT) {
            appendMagicCodeField(data.size, crc8(ssidBytes))
        }
        for (i in 0 until PREFIX_REPEAT) {
            appendPrefixCodeField(passwordBytes.size)
        }
        for (i in 0 until SEQUENCE_REPEAT) {
            var index = 0
            var offset = 0
            while (offset < data.size) {
                val end = minOf(offset + SEQUENCE_GROUP_SIZE, data.size)
                appendSequence(index, data.copyOfRange(offset, end))
                index++
                offset = end
            }
        }
    }

    private fun appendGuideField() {
        for (length in 1..4) {
            mEncodedData.add(length)
        }
    }

    private fun appendMagicCodeField(totalLength: Int, ssidCrc: Int) {
        mEncodedData.add(0x00 or ((totalLength shr 4) and 0x0F))
        mEncodedData.add(0x10 or (totalLength and 0x0F))
        mEncodedData.add(0x20 or ((ssidCrc shr 4) and 0x0F))
        mEncodedData.add(0x30 or (ssidCrc and 0x0F))
    }

    private fun appendPrefixCodeField(passwordLength: Int) {
        val crc = crc8(byteArrayOf(passwordLength.toByte()))
        mEncodedData.add(0x40 or ((passwordLength shr 4) and 0x0F))
        mEncodedData.add(0x50 or (passwordLength and 0x0F))
        mEncodedData.add(0x60 or ((crc shr 4) and 0x0F))
        mEncodedData.add(0x70 or (crc and 0x0F))
    }

    private fun appendSequence(index: Int, group: ByteArray) {
        val crc = crc8(byteArrayOf(index.toByte()) + group)
        mEncodedData.add(0x80 or (crc and 0x7F))
        mEncodedData.add(0x80 or (index and 0x7F))
        for (b in group) {
            mEncodedData.add(0x100 or (b.toInt() and 0xFF))
        }
    }

    companion object {
        private const val GUIDE_REPEAT = 5
        private const val MAGIC_REPEAT = 20
        private const val PREFIX_REPEAT = 20
        private const val SEQUENCE_REPEAT = 15
        private const val SEQUENCE_GROUP_SIZE = 4

        /**
         * CRC8 Dallas/Maxim: reflected polynomial 0x8C, initial value 0, no final xor.
         */
        @JvmStatic
        fun crc8(bytes: ByteArray): Int {
            var crc = 0
            for (b in bytes) {
                var value = b.toInt() and 0xFF
                for (bit in 0 until 8) {
                    val mix = (crc xor value) and 0x01
                    crc = crc shr 1
                    if (mix != 0) {
                        crc = crc xor 0x8C
                    }
                    value = value shr 1
                }
            }
            return crc and 0xFF
        }
    }
}
