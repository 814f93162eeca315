package com.teldenix;

public abstract interface KeyboardSettings
{
    public abstract int getSkinIndex();
    
    public abstract int getFontSize();
    
    public abstract int getKeyHeight();
    
    public abstract boolean isSoundEnabled();
    
    public abstract String getLanguageName();
    
    public abstract void setAutoCompleteEnabled(final boolean enabled);
    
    public abstract void setVibrationEnabled(final boolean enabled);
    
    public abstract boolean isVibrationEnabled();
    
    public abstract boolean isSpellCheckEnabled();
    
    public abstract boolean isPredictionEnabled();
    
    public abstract float getKeyScale();
    
    public abstract float getKeyAlpha();
    
    public abstract boolean isSwipeEnabled();
    
    public abstract int getCandidateLimit();
    
    public abstract int getThemeIndex();
    
    public abstract int getOrientation();
    
    public abstract int getBrightness();
    
    public abstract int getTextSize();
    
    public abstract boolean isHapticFeedback();
    
    public abstract boolean isLongPressEnabled();
    
    public abstract boolean isShowHints();
    
    public abstract boolean isCompactLayout();
    
    public abstract boolean isNumberRow();
    
    public abstract boolean isEmojiEnabled();
    
    public abstract boolean isSymbolRow();
    
    public abstract boolean isAutoSpace();
    
    public abstract boolean isAutoCorrect();
    
    public abstract boolean isDarkTheme();
    
    public abstract boolean isFullscreen();
    
    public abstract boolean isTutorialShown();
    
    public abstract boolean isUpdateAvailable();
    
    public abstract int getPopupDelay();
}
