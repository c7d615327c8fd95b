// Stand-in for the FancyButtons library, which no package registry here serves: a button whose
// background is one rounded shape in the given colour.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

public class FancyButton extends Button {
    private final GradientDrawable shape = new GradientDrawable();

    public FancyButton(Context context) {
        super(context);
        setBackground(shape);
    }

    public void setRadius(int radius) {
        shape.setCornerRadius(radius);
    }

    @Override
    public void setBackgroundColor(int color) {
        shape.setColor(color);
    }
}
