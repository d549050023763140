/*
 * Buffers incoming bytes in a 4096-byte ring and cuts them into packets that start with the bytes
 * 0x55, 0xAA. addData and addDatas write at inIndex; once the ring is full they overwrite the
 * oldest bytes by moving outIndex forward. getBag reads at outIndex and picks the packet length
 * from the third byte. count holds the number of unread bytes and links both sides, and every
 * public method is synchronized so writers and the reader can be on different threads.
 */
package com.taltavel.lmtpdecorder.data;

public class FhrByteDataBuffer {

    private static final int BUFFER_LENGTH = 4096;
    private byte[] buffer = new byte[BUFFER_LENGTH];
    private int inIndex = 0;
    private int outIndex = 0;
    /**
     * Unread bytes between outIndex and inIndex, never above BUFFER_LENGTH.
     */
    private int count = 0;


    /**
     * Returns at most one packet per call, or null when 107 or fewer bytes are waiting or the
     * header does not match, so callers loop while canRead() is true. Requiring more than 107
     * bytes means even the longest packet is fully present before copying.
     */
    public synchronized BluetoothData getBag(){
        BluetoothData bag = null;
        if(count>107){
            // Bytes are signed, so 0xAA reads as -86 and matches the sign-extended int 0xFFFFFFAA.
            // On a mismatch only one byte is skipped and null is returned, so resyncing takes one
            // call per stray byte.
            if((0x55 != testBuffer(outIndex))||(0xFFFFFFAA!= testBuffer(outIndex+1))){//数据格式
                count--;
                outIndex++;
                if(outIndex >= BUFFER_LENGTH){
                    outIndex %= BUFFER_LENGTH;
                }
            }else{
                bag = new BluetoothData();
                /**
                 * bytes left before the end of the ring buffer
                 */
                int leg = BUFFER_LENGTH-outIndex;
                byte type = testBuffer(outIndex+2);

                if((0x01 == type)||(0x03 == type)){
                    /**
                     * 10-byte packet
                     */
                    bag.dataType = 2;

                    // Example: outIndex 4090 gives leg 6, so bytes 4090-4095 fill mValue[0..5],
                    // outIndex becomes 0, bytes 0-3 fill mValue[6..9], and outIndex ends at 4.
                    if(leg >= 10){
                        System.arraycopy(buffer, outIndex, bag.mValue,0,10);
                        outIndex = (outIndex + 10) % BUFFER_LENGTH;
                    }else{
                        // packet wraps around the end of the ring buffer
                        System.arraycopy(buffer, outIndex, bag.mValue,0,leg);
                        outIndex = (outIndex + leg) % BUFFER_LENGTH;
                        System.arraycopy(buffer, outIndex, bag.mValue,leg,10-leg);
                        outIndex = (outIndex + (10-leg)) % BUFFER_LENGTH;
                    }
                    count-=10;
                }else if(0x13 == type){
                    /**
                     * 12-byte packet
                     */
                    bag.dataType = 3;

                    if(leg >= 12){
                        System.arraycopy(buffer, outIndex, bag.mValue,0,12);
                        outIndex = (outIndex + 12) % BUFFER_LENGTH;
                    }else{
                        System.arraycopy(buffer, outIndex, bag.mValue,0,leg);
                        outIndex = (outIndex + leg) % BUFFER_LENGTH;
                        System.arraycopy(buffer, outIndex, bag.mValue,leg,12-leg);
                        outIndex = (outIndex + (12-leg)) % BUFFER_LENGTH;
                    }
                    count-=12;
                }else if((0x19 == type)||(0x08 == type)||(0x09 == type)){
                    /**
                     * 107-byte packet
                     */
                    bag.dataType = 1;
                    // A type byte of 0x19 turns the long packet into dataType 4, while 0x08 and
                    // 0x09 keep dataType 1.
                    if((0x19 == testBuffer(outIndex+2))){
                        bag.dataType = 4;
                    }


                    if(leg >= 107){
                        System.arraycopy(buffer, outIndex, bag.mValue,0,107);
                        outIndex = (outIndex + 107) % BUFFER_LENGTH;
                    }else{
                        System.arraycopy(buffer, outIndex, bag.mValue,0,leg);
                        outIndex = (outIndex + leg) % BUFFER_LENGTH;
                        System.arraycopy(buffer, outIndex, bag.mValue,leg,107-leg);
                        outIndex = (outIndex + (107-leg)) % BUFFER_LENGTH;
                    }
                    count-=107;
                }else if((0x30 == type)||(0x31 == type)){
                    /**
                     * 8-byte packet
                     */
                    if(0x30 == type){
                        bag.dataType = 5;
                    }else{
                        bag.dataType = 6;
                    }


                    if(leg >= 8){
                        System.arraycopy(buffer, outIndex, bag.mValue,0,8);
                        outIndex = (outIndex + 8) % BUFFER_LENGTH;
                    }else{
                        System.arraycopy(buffer, outIndex, bag.mValue,0,leg);
                        outIndex = (outIndex + leg) % BUFFER_LENGTH;
                        System.arraycopy(buffer, outIndex, bag.mValue,leg,8-leg);
                        outIndex = (outIndex + (8-leg)) % BUFFER_LENGTH;
                    }
                    count-=8;
                }else{
                    /**
                     * unknow type
                     */
                    count-=3;
                    // The bag is still returned for an unknown type, and its dataType and mValue
                    // are not set here, so non-null does not mean a parsed packet. Skipping the
                    // two header bytes and the type byte lets a later call look for the next 0x55.
                    outIndex+=3;
                    if(outIndex >= BUFFER_LENGTH){
                        outIndex %= BUFFER_LENGTH;
                    }
                }
            }
        }
        return bag;
    }
    /**
     * Reads without moving outIndex; a position past the end is folded back into range.
     */
    private byte testBuffer(int position){
        int index  = position%BUFFER_LENGTH;
        return buffer[index];
    }

    public synchronized void addData(byte data) {

        buffer[inIndex++] = data;
        if(inIndex >= BUFFER_LENGTH){
            inIndex = 0;
        }
        // Once count reaches BUFFER_LENGTH, new bytes overwrite old ones, and outIndex advances
        // so the oldest bytes are dropped.
        if(count < BUFFER_LENGTH){
            count+=1;
        }else{
            // The ring is full, so the new byte replaced the oldest one; outIndex steps past it
            // and count stays at 4096.
            outIndex++;
            if(outIndex >= BUFFER_LENGTH){
                outIndex = 0;
            }
        }
    }

    /**
     * Copies dats[start] up to but not including dats[end], using the same overwrite rule as
     * addData; end <= start copies nothing.
     */
    public synchronized void addDatas(byte[] dats, int start, int end) {
        int ledth = end-start;
        for(int i=0;i<ledth;i++){
            buffer[inIndex++] = dats[start+i];
            if(inIndex >= BUFFER_LENGTH){
                inIndex = 0;
            }
            if(count < BUFFER_LENGTH){
                count+=1;
            }else{
                outIndex++;
                if(outIndex >= BUFFER_LENGTH){
                    outIndex = 0;
                }
            }
        }
    }

    public synchronized void clean() {
        // Only the positions are reset; old bytes stay in the array but cannot be read because
        // count is 0.
        inIndex = 0;
        outIndex = 0;
        count = 0;
    }

    public synchronized boolean canRead(){
        // Uses the same threshold as getBag, so true means the next call consumes bytes, though it
        // may still return null.
        return count>107;
    }
}
