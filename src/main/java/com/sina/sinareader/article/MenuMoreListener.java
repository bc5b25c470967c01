/*
 * Receives changes from the article's extra menu: read mode, font size and night mode. FontSize
 * maps each level to a number from 1 to 3.
 */
package com.sina.sinareader.article;

public abstract interface MenuMoreListener
{
  public abstract void onReadModeChanged(boolean enabled);

  public abstract void onFontSizeChanged(MenuMoreListener.FontSize fontSize);

  public abstract void onNightModeChanged(boolean enabled);

    enum FontSize
    {
        NORMAL(1), BIG(2), SUPERBIG(3);

        private int mSize;

        private FontSize(int size)
        {
            mSize = size;
        }

        public final int getSize()
        {
            return mSize;
        }

        /**
         * This changes the value of the shared enum constant, which every later caller of getSize
         * sees.
         */
        public final void setSize(int size)
        {
            mSize = size;
        }
    }
}
