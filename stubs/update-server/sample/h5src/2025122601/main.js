console.log("[MAIN] game code 2025122601");
