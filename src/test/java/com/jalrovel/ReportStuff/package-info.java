/** Every test here draws real pixels and shares one Robolectric sandbox, so one stand-in service. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.jalrovel.ReportStuff;

import org.robolectric.annotation.GraphicsMode;
