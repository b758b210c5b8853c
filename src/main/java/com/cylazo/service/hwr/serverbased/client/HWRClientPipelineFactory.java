/*
 * Builds a Netty 3 pipeline for each new client channel: outgoing objects are serialized, incoming
 * bytes are decoded back into objects, and a fresh HWRClientHandler passes them to the one
 * listener given at construction.
 */
package com.cylazo.service.hwr.serverbased.client;

import com.cylazo.service.hwr.packet.DhwrPacketData;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.serialization.ClassResolvers;
import org.jboss.netty.handler.codec.serialization.ObjectDecoder;
import org.jboss.netty.handler.codec.serialization.ObjectEncoder;

/**
 * Packets travel as serialized objects; the decoder resolves them with the app's class loader and
 * the handler hands them to the listener.
 */
public class HWRClientPipelineFactory implements ChannelPipelineFactory {
    private final MessageListener callback;

    public HWRClientPipelineFactory(MessageListener callback) {
        this.callback = callback;
    }

    @Override
    public ChannelPipeline getPipeline() {
        // A new handler per pipeline, so channels share no handler state, only the listener.
        HWRClientHandler handler = new HWRClientHandler();
        handler.setListener(callback);
        // The codecs sit before the handler, so the handler sees whole objects in both directions.
        return Channels.pipeline(
                new ObjectEncoder(),
                new ObjectDecoder(ClassResolvers.weakCachingConcurrentResolver(DhwrPacketData.class.getClassLoader())),
                handler);
    }
}
