/*
 * Fixed scan timing built once by Builder. There are no setters, so a change means building a new
 * config. Any value left unset in Builder stays 0, which the class comment treats as off.
 */
package com.dravanex.qnble.scanner;

/**
 * 扫描配置，时间单位都是 ms，不大于 0 时不生效
 */
public class ScanConfig {

    /**
     * 多久扫描不到任何设备算超时
     */
    private long scanOutTime;
    /**
     * 每轮扫描的时长
     */
    private long duration;
    /**
     * 两轮扫描之间的间隔
     */
    private long interval;

    /**
     * Values are copied out of the builder, so later builder calls do not change a config that is
     * already built.
     */
    private ScanConfig(Builder builder) {
        this.scanOutTime = builder.scanOutTime;
        this.duration = builder.duration;
        this.interval = builder.interval;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getScanOutTime() {
        return scanOutTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getInterval() {
        return interval;
    }

    public static class Builder {
        private long scanOutTime;
        private long duration;
        private long interval;

        public Builder scanOutTime(long scanOutTime) {
            this.scanOutTime = scanOutTime;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder interval(long interval) {
            this.interval = interval;
            return this;
        }

        public ScanConfig build() {
            return new ScanConfig(this);
        }
    }
}
