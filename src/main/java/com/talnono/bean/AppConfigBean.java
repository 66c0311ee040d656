/*
 * Holds the decoded reply of the remote configuration request: one data object whose eight fields
 * all arrive as strings, flags and counts included. The fields have no setters, so whatever fills
 * them must write them directly. Any field the reply lacks reads as null.
 */
package com.talnono.bean;

/**
 * 远程配置接口的应答：{"data": {...}}
 */
public class AppConfigBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String close;
        private String control_open;
        private String is_alert_cancel;
        private String alert_content;
        private String group_qq;
        private String cs_qq;
        private String share_count;
        private String share_content;

        public String getClose() {
            return close;
        }

        public String getControl_open() {
            return control_open;
        }

        public String getIs_alert_cancel() {
            return is_alert_cancel;
        }

        public String getAlert_content() {
            return alert_content;
        }

        public String getGroup_qq() {
            return group_qq;
        }

        public String getCs_qq() {
            return cs_qq;
        }

        public String getShare_count() {
            return share_count;
        }

        public String getShare_content() {
            return share_content;
        }
    }
}
