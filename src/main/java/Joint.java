class Joint {

    public byte originX;

    public byte originY;

    public byte total;

    public Joint parent;

    public byte cost;

    public byte estimate;

    public int index;

    /**
     * total is the sum truncated to a byte, so 100 + 100 gives -56. With cost and estimate both
     * zero, all three fields stay 0.
     */
    public Joint(byte originX, byte originY, byte cost, byte estimate) {
        this.originX = originX;
        this.originY = originY;
        if (cost != 0 || estimate != 0) {
            this.cost = cost;
            this.estimate = estimate;
            total = (byte) (this.cost + this.estimate);
        }
    }

    public void setCost(byte delta) {
        cost = delta;
        total = (byte) (cost + estimate);
    }

}
