package com.norvatia.ml.wrapper.redis;

import com.norvatia.ml.wrapper.conf.MLFiles;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

/** The one Redis cluster connection, reaching the node that the settings name. */
public class Redis {

    private static JedisCluster cluster;

    public static synchronized JedisCluster getCluster() {
        if (cluster == null) {
            cluster = new JedisCluster(new HostAndPort(MLFiles.getSetting("ml.redis.host"), Integer.parseInt(MLFiles.getSetting("ml.redis.port"))));
        }
        return cluster;
    }
}
