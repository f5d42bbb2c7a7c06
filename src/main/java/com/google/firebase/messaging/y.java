/*
 * Builds one static a1.b_2 from two class-keyed maps: the first maps y, o2.e_2 and o2.d_2 to
 * c_2.a, b_2.a and a_2.a, while the second only ever has keys removed and stays empty.
 */
package com.google.firebase.messaging;

import java.util.HashMap;

public abstract class y {

    public static final a1.b_2 a;

    static {
        HashMap hashMap = new HashMap();
        HashMap hashMap2 = new HashMap();
        hashMap.put(y.class, c_2.a);
        hashMap2.remove(y.class);
        hashMap.put(o2.e_2.class, b_2.a);
        hashMap2.remove(o2.e_2.class);
        hashMap.put(o2.d_2.class, a_2.a);
        hashMap2.remove(o2.d_2.class);
        a = new a1.b_2(new HashMap(hashMap), new HashMap(hashMap2), d2.g_2.a, 3);
    }
}
