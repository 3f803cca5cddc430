package dev.zombies.drawingbook.adapter;

// Interface CountListener
public interface CountListener{
    // Used by CountListener to observe the updated of count after deleting the image.
    public void onCountChanged(int count);
}
