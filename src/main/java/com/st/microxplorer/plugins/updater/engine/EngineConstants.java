package com.st.microxplorer.plugins.updater.engine;

/**
 * Constants of the updater engine.
 */
public interface EngineConstants {
}
