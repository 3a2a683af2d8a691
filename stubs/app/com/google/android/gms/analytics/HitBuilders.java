/*
 * Stand-in for Google Play services Analytics v4 com.google.android.gms.analytics.HitBuilders
 * (not served by any registry). Only the builders and setters GoogleAnalyticsTracker calls; they
 * build plain parameter maps (Measurement Protocol names) that Tracker.send logs.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Each builder chains setters into one map that starts with the hit type under "&t"; a null value
 * leaves its key unset, and build returns a copy, so later setters do not change maps already
 * built.
 */
public class HitBuilders
{
    protected static class HitBuilder<T extends HitBuilder<T>>
    {
        private final Map<String, String> params = new HashMap<String, String>();

        protected HitBuilder(String hitType)
        {
            params.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        protected T set(String name, String value)
        {
            if (value != null)
                params.put(name, value);
            return (T) this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder>
    {
        public EventBuilder()
        {
            super("event");
        }

        public EventBuilder setCategory(String category)
        {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action)
        {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label)
        {
            return set("&el", label);
        }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder>
    {
        public TransactionBuilder()
        {
            super("transaction");
        }

        public TransactionBuilder setTransactionId(String transactionId)
        {
            return set("&ti", transactionId);
        }

        public TransactionBuilder setAffiliation(String affiliation)
        {
            return set("&ta", affiliation);
        }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder>
    {
        public ItemBuilder()
        {
            super("item");
        }

        public ItemBuilder setTransactionId(String transactionId)
        {
            return set("&ti", transactionId);
        }

        public ItemBuilder setName(String name)
        {
            return set("&in", name);
        }

        public ItemBuilder setSku(String sku)
        {
            return set("&ic", sku);
        }

        public ItemBuilder setQuantity(long quantity)
        {
            return set("&iq", Long.toString(quantity));
        }
    }
}
