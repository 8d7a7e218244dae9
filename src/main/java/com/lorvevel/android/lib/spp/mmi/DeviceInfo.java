package com.lorvevel.android.lib.spp.mmi;

import com.lorvevel.android.lib.util.Converter;

/**
 * This class wraps the information of device.
 */
public class DeviceInfo {
    /**
     * Unsigned 16 bit.
     */
    public final int VendorIdSource;
    /**
     * Unsigned 16 bit.
     */
    public final int VendorId;
    /**
     * Unsigned 16 bit.
     */
    public final int ProductId;
    /**
     * Unsigned 16 bit.
     */
    public final int BcdVersion;
    public final int SwVersionLsb;
    public final int SwVersionMsb;

    /**
     * Construct a DeviceInfo object with the given data.
     *
     * @param data The parameters of device information.
     */
    public DeviceInfo(byte[] data) {
        // data must hold at least 16 bytes: four 16-bit fields at offsets 0 to 7, then two 4-byte
        // words at offsets 8 and 12. Shorter input makes arraycopy throw.
        VendorIdSource =
                Converter.BytesToU16(data[0], data[1]);
        VendorId =
                Converter.BytesToU16(data[2], data[3]);
        ProductId =
                Converter.BytesToU16(data[4], data[5]);
        BcdVersion =
                Converter.BytesToU16(data[6], data[7]);
        byte[] buf = new byte[4];
        System.arraycopy(data, 8, buf, 0, 4);
        SwVersionLsb = Converter.BytesToInt(buf, false);
        // buf is reused, and this copy overwrites all four bytes, so nothing is left over from the
        // LSB word.
        System.arraycopy(data, 12, buf, 0, 4);
        SwVersionMsb = Converter.BytesToInt(buf, false);
    }

    /**
     * Get the info of the device.
     *
     * @return The info of the device.
     */
    @Override
    public String toString() {
        // The MSB word is printed before the LSB word, which is the reverse of parse order.
        return VendorIdSource + ";" + VendorId + ";" + ProductId + ";" + BcdVersion
                + ";" + SwVersionMsb + ";" + SwVersionLsb;
    }
}
