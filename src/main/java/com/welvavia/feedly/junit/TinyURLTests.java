/*
 * Builds a fresh Bitly before each test and asks it to shorten one URL, passing a task whose
 * finished callback ignores the reply, so the test asserts nothing.
 */
package com.welvavia.feedly.junit;

import com.welvavia.feedly.streets.Bitly;
import com.welvavia.feedly.streets.Reply;
import com.welvavia.feedly.streets.Task;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class TinyURLTests {
	Bitly t;

	void p(String msg, Object... args) {
		System.out.printf(msg, args);
	}

	@Before
	public void config() {
		t = new Bitly();
	}

	@Test
	public void test1() {
		t.askShortenURL("http://www.newsreader.example/", new Task<JSONObject>() {
			@Override
			public void finished(Reply<JSONObject> ctx) {
			}
		});
	}
}
