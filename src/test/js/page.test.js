const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const { JSDOM } = require("jsdom");

// The page as the WebView runs it, with a stand-in Android bridge that records its calls.
function load() {
	const calls = [];
	const { window } = new JSDOM(fs.readFileSync(`${__dirname}/../../main/assets/index.html`, "utf8"), {
		url: "https://app.example/",
		runScripts: "dangerously",
		beforeParse(window) {
			window.Android = { fetch: (id, url) => calls.push([id, url]), checkForUpdates: () => calls.push("update") };
		},
	});
	const $ = id => window.document.getElementById(id);
	const save = (title) => {
		if (title != null) $("edit-title").value = title;
		$("editor").querySelector("button").click();
	};
	return { window, calls, $, save };
}

test("a shared text becomes a saved recipe on the list; back leaves the recipe, then the app", () => {
	const { window, $, save } = load();
	window.acceptShare("Pancakes\nFlour, milk <b>eggs</b>");
	save();
	assert.equal($("title").textContent, "Pancakes");
	assert.equal($("text").textContent, "Flour, milk <b>eggs</b>");
	assert.equal(JSON.parse(window.localStorage.getItem("recipes"))[0].title, "Pancakes");
	assert.equal(window.goBackInApp(), true);
	assert.equal($("recipes").textContent, "Pancakes");
	assert.equal(window.goBackInApp(), false);
});

test("a shared URL is imported through fetch from a JSON-LD recipe", () => {
	const { window, calls, $, save } = load();
	window.acceptShare("Try this: https://food.example/soup");
	assert.deepEqual(calls, [[1, "https://food.example/soup"]]);
	window.receiveFetch(1, `<title>Soup page</title><script type="application/ld+json">{"@graph": [{"@type": "WebPage"},
		{"@type": "Recipe", "name": "Soup", "recipeIngredient": ["1 leek"], "recipeInstructions": [{"@type": "HowToStep", "text": "Simmer."}]}]}</script>`);
	assert.equal($("edit-title").value, "Soup");
	assert.equal($("edit-text").value, "• 1 leek\n\n1. Simmer.");
	save();
	assert.equal($("source").href, "https://food.example/soup");
});

test("an unavailable page and a blank title are reported; the update check goes to the app", () => {
	const { window, calls, $, save } = load();
	window.acceptShare("https://food.example/gone");
	window.receiveFetch(1, null);
	assert.equal($("status").textContent, "Page unavailable");
	$("new").click();
	save("  ");
	assert.equal($("error").textContent, "A recipe needs a title.");
	assert.equal(window.localStorage.getItem("recipes"), null);
	$("updates").click();
	assert.equal(calls.at(-1), "update");
});
