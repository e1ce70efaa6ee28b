package android.support.v4.a;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class i extends Handler
{

    private h a;

    i(h owner, Looper looper)
    {
        super(looper);
        a = owner;
    }

    @Override
    public final void handleMessage(Message message)
    {
        // Only what 1 is acted on; every other message goes to the base Handler.
        switch (message.what)
        {
        default:
            super.handleMessage(message);
            return;

        case 1:
            h.access$3000(a);
            break;
        }
    }
}
