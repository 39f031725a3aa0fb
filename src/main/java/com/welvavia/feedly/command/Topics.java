/*
 * Keeps a map from parsed topic keys to sets of sink-group ids, so the groups subscribed to a
 * topic can be looked up. A topic string of the form id%domain is parsed into a TopicKey. register
 * adds a group to that key's set, and unregister removes it. interest merges the groups on the
 * exact key with those on the domain-wide wildcard key.
 */
package com.welvavia.feedly.command;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class Topics {	
	static String[] EMPTY_STR = {};
	
	final Map<TopicKey,Set<String>> fSubscriptions = new HashMap<TopicKey, Set<String>>();
	
	/**
	 * A name counts as a topic when it contains a percent sign anywhere, including at the very
	 * start.
	 */
	static boolean isTopic(String name) {
		return name.indexOf('%') >= 0;
	}
	
	void register(String topic, String sinkGroupId) {
		TopicKey key = new TopicKey(topic);
		Set<String> sinks = fSubscriptions.get(key);
		if (sinks == null) {
			sinks = new HashSet<String>();
			fSubscriptions.put(key, sinks);
		}
		sinks.add(sinkGroupId);
		
	}
	
	void unregister(String topic, String sinkGroupId) {
		TopicKey key = new TopicKey(topic);
		Set<String> sinks = fSubscriptions.get(key);
		if (sinks == null) return;
		sinks.remove(sinkGroupId);
		// Empty sets are dropped, so the map holds only keys with at least one subscriber.
		if (sinks.size() == 0) fSubscriptions.remove(key);
	}
		
	String[] interest(String topic) {
		return interest(new TopicKey(topic));
	}
	
	String[] interest(TopicKey topic) {
		
		Set<String> exact = fSubscriptions.get(topic); 
		// A bare domain parses to that domain with id "*", so this reads the wildcard subscribers
		// of the same domain; for foo%bar it also reads what was registered under bar or %bar.
		Set<String> domainSet = fSubscriptions.get(new TopicKey(topic.domain));
		
		if (exact == null && domainSet == null) return EMPTY_STR;
		if (exact != null && domainSet != null) {
			// Merges into a copy so the stored sets stay unchanged; the set also collapses group
			// ids present in both.
			Set<String> set = new HashSet<String>(exact);
			set.addAll(domainSet);
			return set.toArray(EMPTY_STR);
		}
		if (exact != null) return exact.toArray(EMPTY_STR);
		
		// domain only.
		return domainSet.toArray(EMPTY_STR);
	}
	
	TopicKey create(String topic) {
		return new TopicKey(topic);
	}
		
	class TopicKey {
		
		/**
		 * The topic domain, e.g. bar in foo%bar
		 */
		final String domain;
		/**
		 * The topic ID, e.g. foo in foo%bar
		 */
		final String id;
		
		TopicKey(String topic) {
			// Only the first percent sign splits: "foo%bar" gives id foo and domain bar, "%bar"
			// and "bar" both give id "*" and domain bar, and "a%b%c" gives id a and domain b%c.
			int i = topic.indexOf('%');
			if (i < 0) {
				this.domain = topic;
				this.id = "*";
			} else {
				domain = topic.substring(i + 1);
				this.id = i == 0 ? "*" : topic.substring(0, i);
			}
		}
		
		@Override public boolean equals(Object other) {
			if (!(other instanceof TopicKey)) return false;
			TopicKey that = (TopicKey)other;
			if (!domain.equals(that.domain)) return false;
			return id.equals(that.id);
		}
		
		@Override public int hashCode() {
			// Uses the same two fields that equals compares, so equal keys hash alike.
			return domain.hashCode() ^ id.hashCode();
		}
		
	}
		
}
