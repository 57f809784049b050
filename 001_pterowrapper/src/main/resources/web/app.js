// PteroWrapper dashboard: plain JavaScript over the JSON API under /api/.
async function api(method, path, body) {
  const res = await fetch(path, {
    method, headers: body ? { 'Content-Type': 'application/json' } : {},
    body: body ? JSON.stringify(body) : undefined
  });
  const data = await res.json().catch(() => ({}));
  if (res.status === 401 && path !== '/api/login') { showLogin(); throw new Error(data.error || 'Not logged in.'); }
  if (!res.ok) throw new Error(data.error || ('HTTP ' + res.status));
  return data;
}

const $ = id => document.getElementById(id);
const esc = s => String(s ?? '').replace(/[&<>"']/g, c => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;', "'": '&#39;' }[c]));
const qs = o => Object.entries(o).map(([k, v]) => encodeURIComponent(k) + '=' + encodeURIComponent(v)).join('&');
let refreshTimer = null, consoleTimer = null, currentTab = 'overview';

/** Shows an action's message: a thrown error, an ActionResult ({success, message}) or a plain string. */
function say(r) {
  const el = $('status');
  const error = r instanceof Error || (r && r.success === false);
  el.textContent = r instanceof Error ? r.message : (typeof r === 'string' ? r : (r && r.message) || 'Done.');
  if (r && r.restartPending) el.textContent += ' (restart pending)';
  el.className = error ? 'error' : 'ok';
  clearTimeout(say.t);
  say.t = setTimeout(() => el.className = 'hidden', 6000);
  return r;
}
/** Runs an API call, shows its message, then re-renders the current tab. */
async function act(method, path, body) {
  try { const r = say(await api(method, path, body)); render(); return r; } catch (e) { say(e); }
}

async function showLogin() {
  clearInterval(refreshTimer);
  document.querySelectorAll('.tab').forEach(t => t.classList.add('hidden'));
  $('tabs').classList.add('hidden');
  $('logout').classList.add('hidden');
  $('login').classList.remove('hidden');
  const s = await fetch('/api/session').then(r => r.json()).catch(() => ({}));
  $('code').classList.toggle('hidden', !s.totpRequired);
}

async function login() {
  $('loginError').textContent = '';
  try {
    await api('POST', '/api/login', { password: $('password').value, code: $('code').value });
    $('password').value = ''; $('code').value = '';
    showApp();
  } catch (e) { $('loginError').textContent = e.message; }
}

function table(rows, columns, actions) {
  if (!rows.length) return '<tr><td>None configured.</td></tr>';
  return '<tr>' + columns.map(c => '<th>' + esc(c[0]) + '</th>').join('') + (actions ? '<th></th>' : '') + '</tr>'
    + rows.map((r, i) => '<tr>' + columns.map(c => '<td>' + (c[2] ? c[2](r) : esc(r[c[1]] ?? '—')) + '</td>').join('')
      + (actions ? '<td>' + actions(r, i) + '</td>' : '') + '</tr>').join('');
}
const btn = (label, onclick) => `<button onclick="${esc(onclick)}">${esc(label)}</button>`;
const js = v => JSON.stringify(v);   // for onclick code, which btn() and form() escape

/** A form from [key, label, kind, options]; kind: text, number, password, checkbox, select, textarea. */
function form(id, fields, values, submitLabel, onsubmit) {
  values = values || {};
  return `<div id="${id}">` + fields.map(([key, label, kind, opts]) => {
    const v = values[key];
    if (kind === 'checkbox') return `<label><input type="checkbox" name="${key}" ${v ? 'checked' : ''}> ${esc(label)}</label>`;
    if (kind === 'select') return `<label>${esc(label)} <select name="${key}">${opts.map(o => `<option ${o === v ? 'selected' : ''}>${esc(o)}</option>`).join('')}</select></label>`;
    if (kind === 'textarea') return `<label style="display:block">${esc(label)}<textarea name="${key}" rows="3">${esc(v)}</textarea></label>`;
    return `<label>${esc(label)} <input type="${kind || 'text'}" name="${key}" value="${esc(v ?? '')}" placeholder="${esc(opts || '')}"></label>`;
  }).join('') + ` <button onclick="${esc(onsubmit)}">${esc(submitLabel)}</button></div>`;
}
function readForm(id) {
  const out = {};
  $(id).querySelectorAll('[name]').forEach(el => out[el.name] = el.type === 'checkbox' ? el.checked : el.value);
  return out;
}
const envText = env => Object.entries(env || {}).map(([k, v]) => k + '=' + v).join('\n');
const envObject = text => Object.fromEntries(text.split('\n').map(l => l.trim()).filter(l => l.includes('='))
  .map(l => [l.slice(0, l.indexOf('=')).trim(), l.slice(l.indexOf('=') + 1)]));

// ── overview ────────────────────────────────────────────────────────────────

async function renderOverview() {
  const o = await api('GET', '/api/overview');
  $('version').textContent = 'v' + o.version;
  const proc = [['Name', 'name'], ['State', 'state'], ['PID', 'pid'], ['Uptime', 'uptime']];
  $('ov-node').innerHTML = table(o.node, proc);
  $('ov-python').innerHTML = table(o.python, proc);
  $('ov-minecraft').innerHTML = table(o.minecraft, proc);
  $('ov-tunnels').innerHTML = table(o.tunnels, [['Name', 'name'], ['Provider', 'provider'], ['State', 'state'], ['Public URL', 'publicUrl']]);
  const d = o.discord;
  $('ov-discord').textContent = !d.enabled ? 'Disabled.'
    : d.connected ? 'Connected as ' + d.botTag + '.'
    : 'Not connected' + (d.lastError ? ': ' + d.lastError : '.');
}

// ── bots ────────────────────────────────────────────────────────────────────

let editing = {};      // tab -> name of the entry whose edit form is open
let consoleOf = null;  // {kind: 'node'|'python'|'minecraft', name}

async function renderBots(type) {
  const bots = await api('GET', '/api/bots?type=' + type);
  const label = type === 'node' ? 'Node.js' : 'Python';
  const fields = [['name', 'Name'], ['entryFile', 'Entry file', 'text', type === 'node' ? 'bots/mybot/index.js' : 'bots/mybot/main.py'],
    ['autoStart', 'Auto-start', 'checkbox'], ['showInConsole', 'Show in console', 'checkbox'], ['env', 'Env vars (KEY=VALUE per line)', 'textarea']];
  const edited = bots.find(b => b.name === editing[type]);
  $(type).innerHTML = `<section><h3>${label} bots</h3><table>` + table(bots,
      [['Name', 'name'], ['State', 'state'], ['PID', 'pid'], ['Uptime', 'uptime'], ['Restarts', 'restarts'], ['Entry file', 'entryFile']],
      b => ['start', 'stop', 'restart'].map(a => btn(a, `botAction('${type}', ${js(b.name)}, '${a}')`)).join('')
        + btn('install deps', `botAction('${type}', ${js(b.name)}, 'install')`)
        + btn('console', `openConsole('${type}', ${js(b.name)})`)
        + btn('edit', `editing['${type}'] = ${js(b.name)}; render()`)
        + btn('remove', `confirm('Remove ' + ${js(b.name)} + '?') && act('POST', '/api/bots/remove', {type: '${type}', name: ${js(b.name)}})`))
    + '</table></section>'
    + (edited ? `<section><h3>Edit ${esc(edited.name)}</h3>` + form('botEdit', fields, { ...edited, env: envText(edited.env) }, 'Save',
        `saveBot('${type}', ${js(edited.name)})`) + btn('Cancel', `editing['${type}'] = null; render()`) + '</section>' : '')
    + `<section><h3>Add a ${label} bot</h3>` + form('botAdd', fields, { autoStart: true, showInConsole: true }, 'Add', `saveBot('${type}', null)`) + '</section>'
    + consolePanel(type);
  refreshConsole();
}
async function botAction(type, name, action) {
  if (action === 'install') say('Installing dependencies for ' + name + '...');
  await act('POST', '/api/bots/action', { type, name, action });
}
async function saveBot(type, oldName) {
  const f = readForm(oldName ? 'botEdit' : 'botAdd');
  const body = { type, oldName, name: f.name, entryFile: f.entryFile, autoStart: f.autoStart, showInConsole: f.showInConsole, env: envObject(f.env) };
  const r = await act('POST', oldName ? '/api/bots/edit' : '/api/bots/add', body);
  if (r && oldName) { editing[type] = null; render(); }
}

// ── consoles and macros ─────────────────────────────────────────────────────

function openConsole(kind, name) { consoleOf = { kind, name }; render(); }

function consolePanel(kind) {
  if (!consoleOf || consoleOf.kind !== kind) return '';
  const mc = kind === 'minecraft';
  return `<section><h3>Console: ${esc(consoleOf.name)} ${btn('close', 'consoleOf = null; render()')}</h3>
    <pre class="console" id="consoleLines"></pre>
    <input id="consoleInput" style="width:60%" placeholder="${mc ? 'Server command (e.g. list)' : 'Line for the bot\'s standard input'}"
      onkeydown="if (event.key === 'Enter') sendConsole(this.value)">
    ${btn('Send', "sendConsole($('consoleInput').value)")}
    <pre id="consoleReply"></pre>
    <h4>Macros</h4><div id="macros"></div>
    ${form('macroAdd', [['name', 'Name'], ['command', 'Command']], {}, 'Add macro', `addMacro()`)}</section>`;
}
const macroType = () => consoleOf.kind;
async function refreshConsole() {
  clearInterval(consoleTimer);
  if (!consoleOf) return;
  const load = async () => {
    const el = $('consoleLines');
    if (!el) return clearInterval(consoleTimer);
    const url = consoleOf.kind === 'minecraft' ? '/api/mc/console?' + qs({ name: consoleOf.name })
      : '/api/bots/console?' + qs({ type: consoleOf.kind, name: consoleOf.name });
    const r = await api('GET', url).catch(e => ({ lines: [e.message] }));
    const atBottom = el.scrollTop + el.clientHeight >= el.scrollHeight - 5;
    el.textContent = r.lines.join('\n');
    if (atBottom) el.scrollTop = el.scrollHeight;
  };
  load();
  consoleTimer = setInterval(load, 2000);
  const macros = await api('GET', '/api/macros?type=' + macroType()).catch(() => []);
  $('macros').innerHTML = macros.length ? macros.map(m => btn('▶ ' + m.name, `runMacro(${js(m.name)})`)
    + btn('✕', `act('POST', '/api/macros/remove', {type: macroType(), name: ${js(m.name)}})`) + ' <code>' + esc(m.command) + '</code><br>').join('') : 'No macros.';
}
async function sendConsole(line) {
  try {
    const r = consoleOf.kind === 'minecraft'
      ? await api('POST', '/api/mc/command', { name: consoleOf.name, command: line })
      : await api('POST', '/api/bots/stdin', { type: consoleOf.kind, name: consoleOf.name, line });
    showReply(r);
    $('consoleInput').value = '';
  } catch (e) { say(e); }
}
function showReply(r) {
  $('consoleReply').textContent = r.viaRcon ? 'RCON: ' + (r.output || '(no output)') : '';
}
async function addMacro() {
  const f = readForm('macroAdd');
  await act('POST', '/api/macros/add', { type: macroType(), name: f.name, command: f.command });
}
async function runMacro(name) {
  try { showReply(await api('POST', '/api/macros/run', { type: macroType(), target: consoleOf.name, name })); } catch (e) { say(e); }
}

// ── Minecraft servers ───────────────────────────────────────────────────────

let mcSelected = null, mcTool = 'console';
const mcFields = [['name', 'Name'], ['jarFile', 'Jar file', 'text', 'server.jar'], ['workingDirectory', 'Working directory', 'text', 'servers/survival'],
  ['port', 'Port', 'text', 'blank = SERVER_PORT'], ['jvmArgs', 'JVM args', 'text', 'blank = from SERVER_MEMORY'], ['autoStart', 'Auto-start', 'checkbox'],
  ['restartOnCrash', 'Restart on crash', 'checkbox'], ['stopTimeoutSeconds', 'Stop timeout (s)', 'number'],
  ['paperVersion', 'Paper version', 'text', 'blank, latest or 1.21.4'], ['showInConsole', 'Show in console', 'checkbox'],
  ['javaVersion', 'Java version', 'text', 'blank = java on PATH'], ['rconEnabled', 'RCON enabled', 'checkbox'],
  ['rconPort', 'RCON port', 'text', '25575'], ['rconPassword', 'RCON password', 'password', 'blank keeps the stored one']];

async function renderMinecraft() {
  const servers = await api('GET', '/api/mc');
  const edited = servers.find(s => s.name === editing.minecraft);
  let html = '<section><h3>Minecraft servers</h3><table>' + table(servers,
      [['Name', 'name'], ['State', 'state', s => esc(s.state) + (s.restartPending ? ' <span class="pending">restart pending</span>' : '')],
        ['PID', 'pid'], ['Uptime', 'uptime'], ['Restarts', 'restarts'], ['Port', 'resolvedPort']],
      s => ['start', 'stop', 'kill', 'restart'].map(a => btn(a, `act('POST', '/api/mc/action', {name: ${js(s.name)}, action: '${a}'})`)).join('')
        + btn('manage', `mcSelected = ${js(s.name)}; mcTool = 'console'; openConsole('minecraft', ${js(s.name)})`)
        + btn('edit', `editing.minecraft = ${js(s.name)}; render()`)
        + btn('remove', `confirm('Remove ' + ${js(s.name)} + '?') && act('POST', '/api/mc/remove', {name: ${js(s.name)}})`))
    + '</table></section>';
  if (edited) html += `<section><h3>Edit ${esc(edited.name)}</h3>` + form('mcEdit', mcFields, edited, 'Save', `saveMc(${js(edited.name)})`)
    + btn('Cancel', 'editing.minecraft = null; render()') + '</section>';
  html += '<section><h3>Add a server</h3>' + form('mcAdd', mcFields, { restartOnCrash: true, showInConsole: true, stopTimeoutSeconds: 30 }, 'Add', 'saveMc(null)') + '</section>';
  if (mcSelected && servers.some(s => s.name === mcSelected)) {
    html += `<section><h3>${esc(mcSelected)}: ` + ['console', 'players', 'properties', 'configs', 'plugins', 'files']
      .map(t => `<button class="${t === mcTool ? 'active' : ''}" onclick="mcTool='${t}'; render()">${t}</button>`).join('') + '</h3><div id="mcTool"></div></section>';
  }
  $('minecraft').innerHTML = html + (mcTool === 'console' ? consolePanel('minecraft') : '');
  if (mcSelected && $('mcTool')) await renderMcTool();
  if (mcTool === 'console') refreshConsole();
}
async function saveMc(oldName) {
  const body = { ...readForm(oldName ? 'mcEdit' : 'mcAdd'), oldName };
  const r = await act('POST', oldName ? '/api/mc/edit' : '/api/mc/add', body);
  if (r && oldName) { editing.minecraft = null; render(); }
}

async function renderMcTool() {
  const name = mcSelected, el = $('mcTool');
  if (mcTool === 'console') { el.innerHTML = ''; return; }
  if (mcTool === 'players') {
    const p = await api('GET', '/api/mc/players?' + qs({ name }));
    const o = p.online;
    el.innerHTML = `<p>${o.success ? esc(o.online + ' of ' + o.max + ' online: ' + (o.names.join(', ') || 'nobody')) : '<span class="error">' + esc(o.message) + '</span>'}</p>`
      + form('playerAct', [['player', 'Player'], ['reason', 'Reason (kick/ban)']], {}, 'kick', "playerAction('kick')")
      + ['ban', 'pardon', 'op', 'deop', 'whitelist-add', 'whitelist-remove'].map(a => btn(a, `playerAction('${a}')`)).join('')
      + '<h4>Whitelist</h4><table>' + table(p.whitelist, [['Name', 'name'], ['UUID', 'uuid']]) + '</table>'
      + '<h4>Operators</h4><table>' + table(p.ops, [['Name', 'name'], ['UUID', 'uuid']]) + '</table>'
      + '<h4>Bans</h4><table>' + table(p.banned, [['Name', 'name'], ['Reason', 'reason'], ['Source', 'source'], ['Created', 'created'], ['Expires', 'expires']]) + '</table>';
  } else if (mcTool === 'properties') {
    const r = await api('GET', '/api/mc/properties?' + qs({ name }));
    const groups = {};
    r.schema.forEach(f => (groups[f.group] = groups[f.group] || []).push(f));
    el.innerHTML = '<div id="props">' + Object.entries(groups).map(([g, fields]) => `<h4>${esc(g)}</h4>` + fields.map(f => {
      const v = r.values[f.key] ?? '';
      const input = f.type === 'BOOLEAN' ? `<input type="checkbox" name="${esc(f.key)}" ${v === 'true' ? 'checked' : ''}>`
        : f.type === 'ENUM' ? `<select name="${esc(f.key)}"><option></option>${f.options.map(o => `<option ${o === v ? 'selected' : ''}>${esc(o)}</option>`).join('')}</select>`
        : `<input type="${f.type === 'INT' ? 'number' : f.type === 'PASSWORD' ? 'password' : 'text'}" name="${esc(f.key)}" value="${esc(v)}">`;
      return `<label title="${esc(f.hint)}">${esc(f.label)} ${input}</label>${f.hint ? ' <small>' + esc(f.hint) + '</small>' : ''}<br>`;
    }).join('')).join('') + '</div><h4>Other keys</h4><table>'
      + table(Object.entries(r.extra).map(([k, v]) => ({ k, v })), [['Key', 'k'], ['Value', 'v']]) + '</table>'
      + btn('Save server.properties', 'saveProps()');
    el.dataset.original = JSON.stringify(r.values);
  } else if (mcTool === 'configs') {
    const files = await api('GET', '/api/mc/configs?' + qs({ name }));
    el.innerHTML = '<table>' + table(files, [['File', 'path'], ['Size', 'size']], f => btn('open', `openConfig(${js(f.path)})`)) + '</table><div id="configEditor"></div>';
  } else if (mcTool === 'plugins') {
    const installed = await api('GET', '/api/mc/plugins?' + qs({ name }));
    el.innerHTML = '<h4>Installed</h4><table>' + table(installed, [['', 'iconUrl', p => p.iconUrl ? `<img src="${esc(p.iconUrl)}" width="24">` : ''],
        ['Name', 'name'], ['Version', 'version'], ['Description', 'description'], ['Jar', 'jarFile']],
        p => btn('check update', `checkPlugin(${js(p.jarFile)})`) + btn('update', `act('POST', '/api/mc/plugins/update', {name: mcSelected, jar: ${js(p.jarFile)}})`)
          + btn('remove', `act('POST', '/api/mc/plugins/remove', {name: mcSelected, jar: ${js(p.jarFile)}})`)) + '</table>'
      + `<h4>Modrinth</h4><input id="pluginQuery" placeholder="Search plugins" onkeydown="if (event.key === 'Enter') searchPlugins()">${btn('Search', 'searchPlugins()')}<div id="pluginResults"></div>`;
  } else if (mcTool === 'files') {
    await renderFiles();
  }
}
async function playerAction(action) {
  const f = readForm('playerAct');
  await act('POST', '/api/mc/players/action', { name: mcSelected, action, player: f.player, reason: f.reason });
}
async function saveProps() {
  const original = JSON.parse($('mcTool').dataset.original), values = {};
  $('props').querySelectorAll('[name]').forEach(el => {
    const v = el.type === 'checkbox' ? String(el.checked) : el.value;
    if (v !== (original[el.name] ?? '') && !(el.type === 'checkbox' && v === 'false' && !original[el.name])) values[el.name] = v;
  });
  await act('POST', '/api/mc/properties', { name: mcSelected, values });
}
async function openConfig(path) {
  const r = await api('GET', '/api/mc/config?' + qs({ name: mcSelected, path }));
  if (!r.success) return say(r);
  $('configEditor').innerHTML = `<h4>${esc(path)}</h4><textarea id="configText" rows="20"></textarea>${btn('Save', `saveConfig(${js(path)})`)}`;
  $('configText').value = r.content;
}
async function saveConfig(path) {
  try { say(await api('POST', '/api/mc/config', { name: mcSelected, path, content: $('configText').value })); } catch (e) { say(e); }
}
async function searchPlugins() {
  try {
    const hits = await api('GET', '/api/mc/plugins/search?' + qs({ name: mcSelected, q: $('pluginQuery').value }));
    $('pluginResults').innerHTML = '<table>' + table(hits, [['', 'iconUrl', h => h.iconUrl ? `<img src="${esc(h.iconUrl)}" width="24">` : ''],
        ['Title', 'title'], ['Description', 'description'], ['Downloads', 'downloads']],
        h => btn('install latest', `installPlugin(${js(h)}, '')`) + btn('versions', `pluginVersions(${js(h)})`)) + '</table><div id="pluginVersions"></div>';
  } catch (e) { say(e); }
}
async function pluginVersions(hit) {
  try {
    const versions = await api('GET', '/api/mc/plugins/versions?' + qs({ name: mcSelected, project: hit.projectId }));
    $('pluginVersions').innerHTML = `<h4>${esc(hit.title)} versions</h4><table>` + table(versions,
      [['Version', 'versionNumber'], ['Type', 'versionType'], ['Game versions', 'gameVersions', v => esc(v.gameVersions.join(', '))]],
      v => btn('install', `installPlugin(${js(hit)}, ${js(v.versionId)})`)) + '</table>';
  } catch (e) { say(e); }
}
async function installPlugin(hit, versionId) {
  await act('POST', '/api/mc/plugins/install', { name: mcSelected, projectId: hit.projectId, slug: hit.slug, versionId, iconUrl: hit.iconUrl || '' });
}
async function checkPlugin(jar) {
  try {
    const r = await api('GET', '/api/mc/plugins/check?' + qs({ name: mcSelected, jar }));
    say(!r.checked ? 'Not installed from Modrinth; no update check.' : r.error ? new Error(r.error)
      : r.updateAvailable ? 'Update available: ' + r.latestVersionNumber : 'Up to date.');
  } catch (e) { say(e); }
}

// ── file manager ────────────────────────────────────────────────────────────

let filePath = '';
async function renderFiles() {
  const r = await api('GET', '/api/mc/files?' + qs({ name: mcSelected, path: filePath }));
  const el = $('mcTool');
  if (!r.success) { el.innerHTML = `<p class="error">${esc(r.message)}</p>` + btn('back to top', "filePath = ''; render()"); return; }
  const join = n => (filePath ? filePath + '/' : '') + n;
  el.innerHTML = `<p>/${esc(filePath)} ${filePath ? btn('⬆ up', "filePath = filePath.split('/').slice(0, -1).join('/'); render()") : ''}</p><table id="fileList">`
    + table(r.entries, [['', 'name', e => `<input type="checkbox" value="${esc(join(e.name))}">`],
      ['Name', 'name', e => e.directory ? `<a href="#" onclick="${esc('filePath = ' + js(join(e.name)) + '; render(); return false')}">${esc(e.name)}/</a>` : esc(e.name)],
      ['Size', 'size', e => e.directory ? '' : esc(e.size)], ['Modified', 'modified', e => esc(new Date(e.modified).toLocaleString())]],
      e => (e.directory ? '' : btn('download', `download([${js(join(e.name))}])`)) + btn('rename', `fileRename(${js(join(e.name))})`)
        + btn('copy', `fileAct('copy', {path: ${js(join(e.name))}, dest: ''})`)
        + (e.name.toLowerCase().endsWith('.zip') ? btn('extract', `fileAct('unarchive', {path: ${js(join(e.name))}})`) : ''))
    + '</table><p>Selected: ' + btn('delete', "confirm('Delete the selected entries?') && fileAct('delete', {paths: selected()})")
    + btn('move to…', "fileAct('move', {paths: selected(), dest: prompt('Move to folder (relative to the server folder):', filePath) ?? filePath})")
    + btn('copy to…', "selected().forEach(p => fileAct('copy', {path: p, dest: prompt('Copy ' + p + ' to folder:', filePath) ?? filePath}))")
    + btn('archive…', "fileAct('archive', {paths: selected(), archiveName: prompt('Zip name:', 'archive.zip')})")
    + btn('download', 'download(selected())') + '</p>'
    + `<p><input id="newFolder" placeholder="New folder">${btn('Make folder', "fileAct('mkdir', {path: filePath, folder: $('newFolder').value})")}</p>`
    + `<p><input type="file" id="uploadFiles" multiple>${btn('Upload', 'upload()')}</p>`
    + `<p><input id="fetchUrl" placeholder="https://… to fetch into this folder" style="width:50%">${btn('Fetch URL', "fileAct('fetch', {path: filePath, url: $('fetchUrl').value})")}</p>`;
}
const selected = () => [...document.querySelectorAll('#fileList input:checked')].map(i => i.value);
const fileAct = (action, body) => act('POST', '/api/mc/files/' + action, { name: mcSelected, ...body });
function fileRename(path) {
  const newName = prompt('New name:', path.split('/').pop());
  if (newName) fileAct('rename', { path, newName });
}
async function upload() {
  for (const f of $('uploadFiles').files) {
    const res = await fetch('/api/mc/files/upload?' + qs({ name: mcSelected, path: (filePath ? filePath + '/' : '') + f.name }), { method: 'POST', body: f });
    say(await res.json());
  }
  render();
}
function download(paths) {
  if (!paths.length) return say(new Error('Nothing selected.'));
  window.location = '/api/mc/files/download?' + qs({ name: mcSelected, paths: JSON.stringify(paths) });
}

// ── tunnels ─────────────────────────────────────────────────────────────────

const tunnelFields = [['name', 'Name'], ['port', 'Port', 'text'], ['provider', 'Provider', 'select', ['cloudflared', 'ngrok', 'playit']],
  ['protocol', 'Protocol (ngrok)', 'text', 'http or tcp'], ['authtoken', 'Authtoken (ngrok)', 'password', 'blank keeps the stored one'],
  ['region', 'Region (ngrok)'], ['token', 'Token (cloudflared)', 'password', 'blank keeps the stored one'], ['hostname', 'Hostname'],
  ['autoStart', 'Auto-start', 'checkbox'], ['playitType', 'playit type', 'select', ['tcp', 'udp', 'both', 'minecraft-java', 'minecraft-bedrock']],
  ['showInConsole', 'Show in console', 'checkbox']];

async function renderTunnels() {
  const [tunnels, bins] = await Promise.all([api('GET', '/api/tunnels'), api('GET', '/api/tunnels/binaries')]);
  const edited = tunnels.find(t => t.name === editing.tunnels);
  $('tunnels').innerHTML = '<section><h3>Tunnels ' + btn('start all', "act('POST', '/api/tunnels/action', {action: 'start-all'})")
      + btn('restart all', "act('POST', '/api/tunnels/action', {action: 'restart-all'})") + '</h3><table>' + table(tunnels,
      [['Name', 'name'], ['Provider', 'provider'], ['Port', 'port'], ['State', 'state'], ['Public URL', 'publicUrl'], ['Uptime', 'uptime'], ['Restarts', 'restarts']],
      t => ['start', 'stop', 'restart'].map(a => btn(a, `act('POST', '/api/tunnels/action', {name: ${js(t.name)}, action: '${a}'})`)).join('')
        + btn('edit', `editing.tunnels = ${js(t.name)}; render()`)
        + btn('delete', `confirm('Delete ' + ${js(t.name)} + '?') && act('POST', '/api/tunnels/delete', {name: ${js(t.name)}})`))
    + '</table></section>'
    + (edited ? `<section><h3>Edit ${esc(edited.name)}</h3>` + form('tunnelEdit', tunnelFields, edited, 'Save', `saveTunnel(${js(edited.name)})`)
      + btn('Cancel', 'editing.tunnels = null; render()') + '</section>' : '')
    + '<section><h3>Add a tunnel</h3>' + form('tunnelAdd', tunnelFields, { autoStart: true, showInConsole: true, protocol: 'http' }, 'Add', 'saveTunnel(null)') + '</section>'
    + '<section><h3>Binaries</h3>' + ['ngrok', 'cloudflared', 'playit'].map(b => `<p>${b}: ${bins[b] ? 'installed' : 'not installed'} `
      + btn('download', `say('Downloading ${b}...'); act('POST', '/api/tunnels/download', {binary: '${b}'})`) + '</p>').join('')
    + (bins.macOS ? '<p>On macOS the playit agent comes from a non-official build (playit.gg publishes none for macOS).</p>' : '') + '</section>';
}
async function saveTunnel(oldName) {
  const r = await act('POST', oldName ? '/api/tunnels/edit' : '/api/tunnels/add', { ...readForm(oldName ? 'tunnelEdit' : 'tunnelAdd'), oldName });
  if (r && oldName) { editing.tunnels = null; render(); }
}

// ── settings ────────────────────────────────────────────────────────────────

let pendingSecret = null, claimTimer = null;
async function renderSettings() {
  const [s, playit] = await Promise.all([api('GET', '/api/settings'), api('GET', '/api/playit')]);
  const d = s.discord;
  const roleName = id => (s.roles.find(r => r.id === id) || {}).name;
  const entryLabel = e => e.startsWith('role:') && roleName(e.slice(5))
      ? `<span style="color:${esc((s.roles.find(r => r.id === e.slice(5)) || {}).colorHex || '#ddd')}">@${esc(roleName(e.slice(5)))}</span>`
    : e.startsWith('user:') && s.users[e.slice(5)]
      ? `<img src="${esc(s.users[e.slice(5)].avatarUrl)}" width="16"> ${esc(s.users[e.slice(5)].name)}` : esc(e);
  $('settings').innerHTML = '<section><h3>Two-factor login</h3>' + (s.totpEnabled
      ? '<p>2FA is on.</p><input id="totpOff" placeholder="Current code">' + btn('Turn off', "totp('disable', $('totpOff').value)")
      : pendingSecret ? `<p>Add this secret to your authenticator app: <code>${esc(pendingSecret.secret)}</code><br><small>${esc(pendingSecret.uri)}</small></p>`
        + '<input id="totpOn" placeholder="Current code">' + btn('Turn on', "totp('enable', $('totpOn').value)")
      : '<p>2FA is off.</p>' + btn('Set up', 'totpSetup()')) + '</section>'
    + '<section><h3>Discord bot</h3><p>Plugin: ' + (d.pluginInstalled ? 'installed' : 'not installed (put discord-plugin.jar in pterowrapper-plugins/)')
    + ' | ' + (d.connected ? 'connected as ' + esc(d.botTag) + ' in ' + esc(d.guildName) : 'not connected')
    + (d.lastError ? ' | <span class="error">last error: ' + esc(d.lastError) + '</span>' : '') + '</p>'
    + form('discordForm', [['enabled', 'Enabled', 'checkbox'], ['token', 'Bot token', 'password', d.tokenSet ? 'set (blank keeps it)' : 'not set'],
        ['guildId', 'Guild ID']], d, 'Save and reload', 'saveDiscord()') + '</section>'
    + '<section><h3>Discord permissions</h3><p>Entries: everyone, role:&lt;id&gt;, user:&lt;id&gt;. An empty list lets nobody run the command.</p>'
    + (s.roles.length ? '<p>Roles: ' + s.roles.map(r => `<span style="color:${esc(r.colorHex || '#ddd')}">${esc(r.name)}</span> <code>role:${esc(r.id)}</code>`).join(', ') + '</p>' : '')
    + '<table>' + table(s.actions.map(a => ({ a, entries: s.permissions[a] })), [['Command', 'a'], ['Allowed', 'entries', r => r.entries.map(entryLabel).join(', ') || '<i>nobody</i>']],
      r => `<input id="perm-${esc(r.a)}" value="${esc(r.entries.join(', '))}" style="width:260px">` + btn('Save', `savePerm('${r.a}')`)) + '</table></section>'
    + '<section><h3>playit.gg account</h3><p>' + (playit.linked ? 'Linked.' : 'Not linked.') + '</p>'
    + (playit.claim ? `<p>Claim: <a href="${esc(playit.claim.url)}" target="_blank">${esc(playit.claim.url)}</a> — ${esc(playit.claim.status)}: ${esc(playit.claim.message)}</p>` : '')
    + btn('Link', "act('POST', '/api/playit/claim')") + (playit.linked ? btn('Unlink', "confirm('Unlink playit.gg?') && act('POST', '/api/playit/unlink')") : '') + '</section>';
  clearTimeout(claimTimer);
  if (playit.claim && ['PENDING', 'WAITING_FOR_VISIT', 'WAITING_FOR_APPROVAL'].includes(playit.claim.status)) claimTimer = setTimeout(render, 2000);
}
async function totpSetup() { try { pendingSecret = await api('POST', '/api/totp/setup'); render(); } catch (e) { say(e); } }
async function totp(action, code) { const r = await act('POST', '/api/totp/' + action, { code }); if (r) { pendingSecret = null; render(); } }
async function saveDiscord() { await act('POST', '/api/discord', readForm('discordForm')); setTimeout(render, 3000); }
async function savePerm(action) {
  const entries = $('perm-' + action).value.split(',').map(e => e.trim()).filter(e => e);
  await act('POST', '/api/discord/permissions', { action, entries });
}

// ── tabs ────────────────────────────────────────────────────────────────────

async function render() {
  try {
    if (currentTab === 'overview') await renderOverview();
    else if (currentTab === 'node' || currentTab === 'python') await renderBots(currentTab);
    else if (currentTab === 'minecraft') await renderMinecraft();
    else if (currentTab === 'tunnels') await renderTunnels();
    else if (currentTab === 'settings') await renderSettings();
  } catch (e) { say(e); }
}
function showTab(tab) {
  currentTab = tab;
  if (consoleOf && consoleOf.kind !== tab) consoleOf = null;
  document.querySelectorAll('.tab').forEach(t => {
    t.classList.toggle('hidden', t.id !== tab);
    if (t.id !== tab && t.id !== 'overview') t.innerHTML = '';   // one console (and its element ids) at a time
  });
  document.querySelectorAll('#tabs button').forEach(b => b.classList.toggle('active', b.dataset.tab === tab));
  render();
}
function showApp() {
  $('login').classList.add('hidden');
  $('tabs').classList.remove('hidden');
  $('logout').classList.remove('hidden');
  showTab(currentTab);
  clearInterval(refreshTimer);
  refreshTimer = setInterval(() => { if (currentTab === 'overview') renderOverview().catch(() => {}); }, 3000);
}

document.querySelectorAll('#tabs button').forEach(b => b.onclick = () => showTab(b.dataset.tab));
$('loginBtn').onclick = login;
$('password').onkeydown = $('code').onkeydown = e => { if (e.key === 'Enter') login(); };
$('logout').onclick = async () => { await api('POST', '/api/logout').catch(() => {}); showLogin(); };
fetch('/api/session').then(r => r.json()).then(s => s.loggedIn ? showApp() : showLogin());
