/*
 * Holds state only, with no methods: an executor, handler, context and three maps per instance,
 * plus two static fields shared across instances.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.b.t;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

final public class ImageManager {
	
	static final Object a = new Object();

	ExecutorService e;
	Handler d;
	/**
	 * Static, so one set is shared by every instance.
	 */
	static HashSet b = new HashSet<>();
	b_2 f;
	t g;
	Map h;
	Map i;
	Map j;
	Context c;
	
}
