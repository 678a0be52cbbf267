/*
 * Keeps one Kryo per thread in a ThreadLocal, since a Kryo instance must not be shared across
 * threads, and uses it for two matching pairs: objectToFile with fileToObject, and objectToBytes
 * with bytesToObject. Both pairs write the same format, so bytes written by one pair can be read
 * by the other.
 */
package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.IOException;

import org.objenesis.strategy.StdInstantiatorStrategy;

/** Models to and from files and bytes; each object is stored with its class. */
public class KryoWrapper {

    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        // With registration off, any class can be written without registering it first. With
        // references on, an object reached twice, or through a cycle, is written once and comes
        // back shared.
        kryo.setRegistrationRequired(false);
        kryo.setReferences(true);
        // A no-argument constructor is tried first; otherwise Objenesis builds the object without
        // calling any constructor.
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    });

    public static void objectToFile(String path, Object object) throws MLException {
        // newOutputStream creates missing parent folders, and closing the Output flushes its
        // buffer into the file.
        try (Output output = new Output(FileUtils.newOutputStream(path))) {
            KRYO.get().writeClassAndObject(output, object);
        } catch (IOException | KryoException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Model could not be written to " + path, e);
        }
    }

    public static Object fileToObject(String path, Class<?> type) throws MLException {
        // A missing file fails in newInputStream as MODEL_NOT_FOUND before any reading starts.
        try (Input input = new Input(FileUtils.newInputStream(path))) {
            return KRYO.get().readClassAndObject(input);
        } catch (KryoException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Model could not be read from " + path, e);
        }
    }

    public static byte[] objectToBytes(Object object) {
        // The buffer starts at 4096 bytes and the -1 maximum lets it grow without limit; toBytes
        // returns only the written bytes.
        try (Output output = new Output(4096, -1)) {
            KRYO.get().writeClassAndObject(output, object);
            return output.toBytes();
        }
    }

    public static Object bytesToObject(byte[] bytes, Class<?> type) throws MLException {
        if (bytes == null) {
            throw new MLException(StatusCode.MODEL_NOT_FOUND, "Model not found", null);
        }
        try (Input input = new Input(bytes)) {
            return KRYO.get().readClassAndObject(input);
        } catch (KryoException e) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Model could not be read", e);
        }
    }
}
