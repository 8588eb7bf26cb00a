package com.ixdevia.app.entity;

/**
 * The user's referral statistics and promo code.
 */
public class RefModel {
    private String link;
    private int balance;
    private int clicks;
    private int regs;
    private String promo;

    public void setLink(String link) {
        this.link = link;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setClicks(int clicks) {
        this.clicks = clicks;
    }

    public void setRegs(int regs) {
        this.regs = regs;
    }

    public String getPromo() {
        return promo;
    }

    public void setPromo(String promo) {
        this.promo = promo;
    }
}
