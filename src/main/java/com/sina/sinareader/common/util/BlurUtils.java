/*
 * Blurs a bitmap with repeated box filters on an ARGB int array. Each blur call averages a
 * horizontal window per row and writes the result transposed, so a second call with width and
 * height swapped filters the columns and restores row order. Two such pairs run, then a fractional
 * pair. The result goes into a new ARGB_8888 bitmap the same size as the input.
 */
package com.sina.sinareader.common.util;

import android.graphics.Bitmap;

/**
 * 图片模糊处理
 * 
 */
public final class BlurUtils {
    /**
     * The integer part of each radius sets the box half-width; only blurFractional uses the
     * fraction.
     */
    private static float horizontalRadius = 5f;
    private static float verticalRadius = 5f;
    private static int iterations = 2;

    public static Bitmap blur(Bitmap image) {
       int width = image.getWidth();
       int height = image.getHeight();

       int[] inPixels = new int[width*height];
       int[] outPixels = new int[width*height];
       Bitmap.Config type = Bitmap.Config.ARGB_8888;
       Bitmap bitmap =  Bitmap.createBitmap(width, height, type);
       image.getPixels(inPixels, 0, width, 0, 0, width, height);

       // Each pair of calls, and the fractional pair after them, leaves the pixels back in row
       // order in inPixels, which is why setPixels reads inPixels.
       for ( int i = 0; i < iterations; i++ ) {
           blur( inPixels, outPixels, width, height, horizontalRadius );
           blur( outPixels, inPixels, height, width, verticalRadius );
       }
       blurFractional( inPixels, outPixels, width, height, horizontalRadius );
       blurFractional( outPixels, inPixels, height, width, verticalRadius );
       bitmap.setPixels(inPixels, 0, width, 0, 0, width, height);
       return bitmap;
      }

    private static void blur( int[] in, int[] out, int width, int height, float radius ) {
           int widthMinus1 = width-1;
           int r = (int)radius;
           int tableSize = 2*r+1;
           // divide maps a channel sum to its average. A window of 2r+1 values, each at most 255,
           // sums to below the table size; with r = 5, a sum of 1100 maps to 100.
           int divide[] = new int[256*tableSize];

           for ( int i = 0; i < 256*tableSize; i++ )
               divide[i] = i/tableSize;

           int inIndex = 0;

           for ( int y = 0; y < height; y++ ) {
               int outIndex = y;
               int ta = 0, tr = 0, tg = 0, tb = 0;

               // The first window of a row is centred on x = 0, with indices clamped to the row,
               // so the edge pixel counts several times.
               for ( int i = -r; i <= r; i++ ) {
                   int rgb = in[inIndex + (i < 0 ? 0 : (i > widthMinus1 ? widthMinus1 : i))];
                   ta += (rgb >> 24) & 0xff;
                   tr += (rgb >> 16) & 0xff;
                   tg += (rgb >> 8) & 0xff;
                   tb += rgb & 0xff;
               }

               for (int x = 0; x < width; x++ ) {
                   out[outIndex] = (divide[ta] << 24) | (divide[tr] << 16) | (divide[tg] << 8) | divide[tb];

                   // The window slides one step: the pixel at x+r+1 enters and the one at x-r
                   // leaves, both clamped, so each output costs the same whatever the radius.
                   int i1 = x+r+1;
                   if ( i1 > widthMinus1 ) i1 = widthMinus1;
                   int i2 = x-r;
                   if (i2<0) i2=0;
                   int rgb1 = in[inIndex+i1];
                   int rgb2 = in[inIndex+i2];

                   ta += ((rgb1>>24)&0xff)-((rgb2>>24)&0xff);
                   tr += ((rgb1&0xff0000)-(rgb2&0xff0000))>>16;
                   tg += ((rgb1&0xff00)-(rgb2&0xff00))>>8;
                   tb += (rgb1&0xff)-(rgb2&0xff);
                   outIndex += height;
               }
               inIndex += width;
           }
       }

    private static void blurFractional( int[] in, int[] out, int width, int height, float radius ) {
           // Each interior pixel becomes (centre + radius*(left+right)) / (1+2*radius), and the
           // first and last pixels of a row are copied. With the present radius of 5 the fraction
           // is 0 and f is 1, so this pass only transposes.
           radius -= (int)radius;
           float f = 1.0f / (1+2*radius);
           int inIndex = 0;

           for ( int y = 0; y < height; y++ ) {
               int outIndex = y;

               out[outIndex] = in[inIndex];
               outIndex += height;
               for ( int x = 1; x < width-1; x++ ) {
                   int i = inIndex + x;
                   int rgb1 = in[i-1];
                   int rgb2 = in[i];
                   int rgb3 = in[i+1];

                   int a1 = (rgb1>>24)&0xff;
                   int r1 = (rgb1>>16)&0xff;
                   int g1 = (rgb1>>8)&0xff;
                   int b1 = rgb1&0xff;
                   int a2 = (rgb2>>24)&0xff;
                   int r2 = (rgb2>>16)&0xff;
                   int g2 = (rgb2>>8)&0xff;
                   int b2 = rgb2&0xff;
                   int a3 = (rgb3>>24)&0xff;
                   int r3 = (rgb3>>16)&0xff;
                   int g3 = (rgb3>>8)&0xff;
                   int b3 = rgb3&0xff;
                   a1 = a2 + (int)((a1+a3)*radius);
                   r1 = r2 + (int)((r1+r3)*radius);
                   g1 = g2 + (int)((g1+g3)*radius);
                   b1 = b2 + (int)((b1+b3)*radius);
                   a1 *= f;
                   r1 *= f;
                   g1 *= f;
                   b1 *= f;
                   out[outIndex] = (a1<<24)|(r1<<16)|(g1<<8)|b1;
                   outIndex += height;
               }
               out[outIndex] = in[inIndex + width-1];
               inIndex += width;
           }
       }

}
