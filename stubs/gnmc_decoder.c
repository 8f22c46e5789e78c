/*
 * Stand-in for the native library gnmc_decoder, written from GnAudioFile's calls: the JNI
 * functions of its six native methods and nothing more. It reads RIFF/WAVE files: the "fmt "
 * chunk's channels, sample rate and bits per sample, and the "data" chunk's PCM, stepping over
 * any other chunk. The build compiles it into the file name that GnAudioFile's static block loads.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* GnAudioFile's SOURCE_TYPE_WAV */
#define SOURCE_TYPE_WAV 1

typedef struct {
    int channels;
    int sampleRate;
    int bitsPerSample;
    unsigned char *pcm;
    long pcmSize;
    int handedOut;
} AudioFile;

static uint32_t le32(const unsigned char *p)
{
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

static int le16(const unsigned char *p)
{
    return p[0] | (p[1] << 8);
}

/* Reads the whole file into memory; NULL when it can't be read. */
static unsigned char *readFile(const char *path, long *size)
{
    FILE *f = fopen(path, "rb");
    unsigned char *data = NULL;
    if (f == NULL) {
        return NULL;
    }
    if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        data = malloc(*size > 0 ? *size : 1);
        if (data != NULL && fread(data, 1, *size, f) != (size_t) *size) {
            free(data);
            data = NULL;
        }
    }
    fclose(f);
    return data;
}

/* Fills af from a RIFF/WAVE image; returns 0 unless both the fmt and the data chunks are found. */
static int parseWave(AudioFile *af, const unsigned char *data, long size)
{
    long pos = 12;
    int haveFmt = 0;
    if (size < 12 || memcmp(data, "RIFF", 4) != 0 || memcmp(data + 8, "WAVE", 4) != 0) {
        return 0;
    }
    while (pos + 8 <= size) {
        const unsigned char *chunk = data + pos;
        long chunkSize = le32(chunk + 4);
        long available = size - pos - 8;
        if (chunkSize > available) {
            chunkSize = available;
        }
        if (memcmp(chunk, "fmt ", 4) == 0 && chunkSize >= 16) {
            af->channels = le16(chunk + 10);
            af->sampleRate = (int) le32(chunk + 12);
            af->bitsPerSample = le16(chunk + 22);
            haveFmt = 1;
        } else if (memcmp(chunk, "data", 4) == 0) {
            af->pcm = malloc(chunkSize > 0 ? chunkSize : 1);
            if (af->pcm == NULL) {
                return 0;
            }
            memcpy(af->pcm, chunk + 8, chunkSize);
            af->pcmSize = chunkSize;
            return haveFmt;
        }
        /* chunks are padded to an even size */
        pos += 8 + chunkSize + (chunkSize & 1);
    }
    return 0;
}

JNIEXPORT jlong JNICALL
Java_com_ixdavan_gnsdk_GnAudioFile_audioFileOpen(JNIEnv *env, jobject self, jstring filename, jint filetype)
{
    const char *path;
    unsigned char *data;
    long size = 0;
    AudioFile *af;
    int ok;
    if (filename == NULL || filetype != SOURCE_TYPE_WAV) {
        return 0;
    }
    path = (*env)->GetStringUTFChars(env, filename, NULL);
    if (path == NULL) {
        return 0;
    }
    data = readFile(path, &size);
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (data == NULL) {
        return 0;
    }
    af = calloc(1, sizeof(AudioFile));
    ok = af != NULL && parseWave(af, data, size);
    free(data);
    if (!ok) {
        if (af != NULL) {
            free(af->pcm);
            free(af);
        }
        return 0;
    }
    return (jlong) (intptr_t) af;
}

JNIEXPORT jint JNICALL
Java_com_ixdavan_gnsdk_GnAudioFile_audioFileClose(JNIEnv *env, jobject self, jlong cPtr)
{
    AudioFile *af = (AudioFile *) (intptr_t) cPtr;
    if (af != NULL) {
        free(af->pcm);
        free(af);
    }
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_ixdavan_gnsdk_GnAudioFile_audioFileGetSampleRate(JNIEnv *env, jobject self, jlong cPtr)
{
    return ((AudioFile *) (intptr_t) cPtr)->sampleRate;
}

JNIEXPORT jint JNICALL
Java_com_ixdavan_gnsdk_GnAudioFile_audioFileGetSampleSize(JNIEnv *env, jobject self, jlong cPtr)
{
    return ((AudioFile *) (intptr_t) cPtr)->bitsPerSample;
}

JNIEXPORT jint JNICALL
Java_com_ixdavan_gnsdk_GnAudioFile_audioFileGetNumChannels(JNIEnv *env, jobject self, jlong cPtr)
{
    return ((AudioFile *) (intptr_t) cPtr)->channels;
}

/* The whole PCM data as one ByteBuffer on the first call, and null after: the end of the data. */
JNIEXPORT jobject JNICALL
Java_com_ixdavan_gnsdk_GnAudioFile_audioFileGetRawAudio(JNIEnv *env, jobject self, jlong cPtr)
{
    AudioFile *af = (AudioFile *) (intptr_t) cPtr;
    jbyteArray bytes;
    jclass byteBuffer;
    jmethodID wrap;
    if (af->handedOut) {
        return NULL;
    }
    af->handedOut = 1;
    bytes = (*env)->NewByteArray(env, (jsize) af->pcmSize);
    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize) af->pcmSize, (const jbyte *) af->pcm);
    byteBuffer = (*env)->FindClass(env, "java/nio/ByteBuffer");
    wrap = (*env)->GetStaticMethodID(env, byteBuffer, "wrap", "([B)Ljava/nio/ByteBuffer;");
    return (*env)->CallStaticObjectMethod(env, byteBuffer, wrap, bytes);
}
