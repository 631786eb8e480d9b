class Joint {

    public byte originX;

    public byte originY;

    public byte computed;

    public Joint parent;

    public byte delta1;

    public byte delta2;

    public int index;

    /**
     * computed is the sum truncated to a byte, so 100 + 100 gives -56. With both deltas zero, all
     * three fields stay 0.
     */
    public Joint(byte originX, byte originY, byte delta1, byte delta2) {
        this.originX = originX;
        this.originY = originY;
        if (delta1 != 0 || delta2 != 0) {
            this.delta1 = delta1;
            this.delta2 = delta2;
            computed = (byte) (this.delta1 + this.delta2);
        }
    }

    public void setDeltaX(byte delta) {
        delta1 = delta;
        computed = (byte) (delta1 + delta2);
    }

}
