package com.obnomex.p4p.life;

public abstract class P4PLifeRequest {

    /**
     * The total number of send attempts. RequestRunner decrements it after each failed send.
     */
    protected int retriesLeft = 1;

    public abstract boolean prepare();

    //defti shouldnt retry (or success)
    public abstract boolean send();

}
